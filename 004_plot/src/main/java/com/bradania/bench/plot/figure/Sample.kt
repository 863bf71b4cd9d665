package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.MarkerShape
import com.bradania.bench.plot.scene.Stroke

/** A legend-key look. */
internal sealed interface Sample {
    /** A lone data point: a marker of [shape] in [color]. */
    class Dot(val color: Color, val shape: MarkerShape) : Sample

    /** Bar / group swatch: a square filled with [fill]. */
    class Swatch(val fill: Color) : Sample

    /** Line / CI: a stroked segment with optional dot marker and censor [tick]. */
    class Stretch(val stroke: Stroke, val marker: Dot? = null, val tick: Boolean = false) : Sample
}
