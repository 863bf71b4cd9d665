package com.bradania.bench.plot.figure

import kotlin.math.max

/** Margins around the plot frame; [yLabels] is the width of the Y tick labels. */
data class Insets(val left: Double = 0.0, val top: Double = 0.0, val right: Double = 0.0, val bottom: Double = 0.0, val yLabels: Double = 0.0) {
    /** Per side, the larger of the two insets. */
    fun orMore(o: Insets) = Insets(
        max(left, o.left), max(top, o.top), max(right, o.right), max(bottom, o.bottom),
        max(yLabels, o.yLabels),
    )
}
