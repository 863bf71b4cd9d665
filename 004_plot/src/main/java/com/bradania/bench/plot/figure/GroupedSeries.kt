package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

/** One series: its [GroupedCell]s, with an optional fixed `color`. */
data class GroupedSeries(
    val key: String,
    val label: String,
    val cells: List<GroupedCell?>,
    val color: Color? = null,
)
