package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Palette

/**
 * One panel of a multi-panel figure: a single [FigureSpec] with an optional [label], [palette], [pointSizePt] and
 * [offsetAxes].
 */
data class Panel(
    val figure: FigureSpec,
    val label: String? = null,
    val palette: Palette? = null,
    val pointSizePt: Double? = null,
    val offsetAxes: Boolean? = null,
)
