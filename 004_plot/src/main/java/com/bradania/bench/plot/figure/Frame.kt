package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Stroke

/**
 * Outline stroke for filled markers: a darker shade of [color], or null when the
 * style sets no marker edge.
 */
fun markerOutline(color: Color, style: FigureStyle): Stroke? {
    // With no marker edge width in the style, filled markers get no outline.
    val pt = style.markerEdgePt ?: return null
    return Stroke(color.shade(0.4), pt)
}

/**
 * The censor tick scales with text size, e.g. 10pt text gives a 3pt tick.
 */
fun censorTickPt(style: FigureStyle): Double = style.textPt * 0.3

/**
 * Curve thickness: up to 1.5× the line weight (at least 1pt), capped by the preset's
 * line maximum, but never thinner than the line weight itself.
 */
fun curvePt(style: FigureStyle): Double =
    maxOf(style.linePt, minOf(maxOf(1.0, style.linePt * 1.5), style.preset.lineMaxPt.value ?: Double.MAX_VALUE))

/** True when the range lies on one side of zero and its near end is within 30% of the far end. */
fun nearZero(lo: Double, hi: Double): Boolean =
    (lo >= 0 && lo <= hi * 0.3) || (hi <= 0 && hi >= lo * 0.3)
