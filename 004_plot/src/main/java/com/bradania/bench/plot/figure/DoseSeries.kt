/*
 * One labelled dose series, with an optional fitted curve and EC50 mark.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

data class DoseSeries(
    val key: String,
    val label: String,
    val points: List<DosePoint>,
    val fit: FittedCurve? = null,
    val fitAtZero: Double? = null,
    val ec50: Ec50Mark? = null,
    val color: Color? = null,
)
