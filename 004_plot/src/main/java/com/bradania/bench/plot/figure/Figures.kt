package com.bradania.bench.plot.figure

import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.text.FontSet

/** Renders a [FigureSpec] by dispatching to the drawer for its kind. */
object Figures {

    fun draw(
        spec: FigureSpec,
        style: FigureStyle,
        fonts: FontSet,
    ): Figure {
        val (frame, warnings) = frame(spec, style, fonts)
        val built = frame.build()
        // Build warnings come first; drawing warnings follow with duplicates removed, while build
        // warnings are kept as-is.
        return Figure(built.scene, built.warnings + warnings.distinct())
    }

    /**
     * Draws [spec] onto a frame builder, returning the builder before [Frame.build]
     * together with the warnings collected while drawing.
     */
    internal fun frame(
        spec: FigureSpec,
        style: FigureStyle,
        fonts: FontSet,
    ): Pair<Frame, List<Warning>> {
        // Only the drawers passed this list can add warnings; the others always contribute none.
        val warnings = mutableListOf<Warning>()
        // Exhaustive over the sealed FigureSpec, so a new spec type fails to compile until it is
        // routed here.
        val frame: Frame = when (spec) {
            is ColumnScatterSpec -> ColumnScatter.frame(spec, style, fonts, warnings)
            is BoxViolinSpec -> BoxViolin.frame(spec, style, fonts, warnings)
            is PairedSpec -> Paired.frame(spec, style, fonts, warnings)
            is XySpec -> Xy.frame(spec, style, fonts)
            is TimeCourseSpec -> TimeCourse.frame(spec, style, fonts)
            is DoseResponseSpec -> DoseResponse.frame(spec, style, fonts)
            is SurvivalSpec -> Survival.frame(spec, style, fonts)
            is GroupedSpec -> Grouped.frame(spec, style, fonts, warnings)
        }
        return frame to warnings
    }
}
