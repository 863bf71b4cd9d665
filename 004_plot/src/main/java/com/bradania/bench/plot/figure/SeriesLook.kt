package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Stroke

/** Per-series look: [color] (an explicit colour winning over the palette colour for the series index), its [dot] marker,
 *  its [line] stroke and the matching [errorBar] stroke. */
internal class SeriesLook(val index: Int, own: Color?, private val style: FigureStyle) {
    val color: Color = own ?: style.palette.color(index)
    val dot: Sample.Dot = Sample.Dot(color, symbol(index, style))
    /** Line ink: [color] over white, shared by the curve and the error bar. */
    val lineColor = color.onWhite()
    /**
     * Only the grayscale palette dashes lines, cycling DASHES by series index and scaling by the
     * curve weight. For example, index 5 takes [4.0, 2.0], which becomes [6.0, 3.0] at a 1.5
     * weight. Indices 0, 4 and 8 stay solid.
     */
    val line: Stroke = Stroke(lineColor, curvePt(style),
        dash = when (style.palette.id) {
            "grayscale" -> DASHES[index % DASHES.size]?.map { it * curvePt(style) }
            else -> null
        })
    /** The error-bar stroke: same ink at the style's line weight. */
    val errorBar: Stroke = Stroke(lineColor, style.linePt)

    private companion object {
        /** Dash cycle for the grayscale palette, in multiples of the curve weight. Index 0 is solid. */
        val DASHES: List<List<Double>?> = listOf(
            null, listOf(4.0, 2.0), listOf(1.5, 1.5), listOf(6.0, 2.0, 1.5, 2.0))
    }
}
