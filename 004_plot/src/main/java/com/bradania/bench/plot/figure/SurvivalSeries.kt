/*
 * Names one survival curve by key and label, holding its step rows and an optional colour.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

data class SurvivalSeries(val key: String, val label: String, val rows: List<SurvivalRow>, val color: Color? = null)
