/*
 * Describes one condition by key and label, with optional summary and color.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

data class PairedCondition(
    val key: String,
    val label: String,
    val summary: CenterAndError? = null,
    val color: Color? = null,
)
