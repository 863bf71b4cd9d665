/*
 * One labelled series of time points, with an optional color.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

data class TimeSeries(
    val key: String,
    val label: String,
    val points: List<TimePoint>,
    val color: Color? = null,
)
