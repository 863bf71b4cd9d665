/*
 * Builds a fixed set of icons once, when the object is first used, each as a single black stroked
 * path. Every property hands a path-drawing lambda to icon, which runs it on a fresh PathBuilder
 * and wraps the resulting nodes in an ImageVector. The viewport of each icon matches its dp size,
 * so path coordinates read directly as dp. Locked and Unlocked share lock and differ only in the
 * shackle. Gear places its outline from polar points computed by gearPoint.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

// Stroked outline icons with round caps and joins, each drawn on a viewport of its own size.
object BenchIcons {

    val Locked: ImageVector = icon("locked", 14, 16, line = 1.6f) { lock(this, open = false) }

    val Unlocked: ImageVector = icon("unlocked", 14, 16, line = 1.6f) { lock(this, open = true) }

    val Search: ImageVector = icon("search", 14, 14) {
        moveTo(10.5f, 6f)
        // The circle is two half arcs of radius 4.5 about (6,6), from (10.5,6) to (1.5,6) and
        // back, because a single arc whose start and end coincide draws nothing.
        arcTo(4.5f, 4.5f, 0f, isMoreThanHalf = true, isPositiveArc = true, 1.5f, 6f)
        arcTo(4.5f, 4.5f, 0f, isMoreThanHalf = true, isPositiveArc = true, 10.5f, 6f)
        close()
        // The handle begins just outside the circle on its 45° diagonal, about 4.95 from the
        // centre against a radius of 4.5.
        moveTo(9.5f, 9.5f)
        lineTo(13f, 13f)
    }

    val Plus: ImageVector = icon("plus", 14, 14) {
        moveTo(7f, 1f)
        lineTo(7f, 13f)
        moveTo(1f, 7f)
        lineTo(13f, 7f)
    }

    val Close: ImageVector = icon("close", 14, 14) {
        moveTo(2.5f, 2.5f)
        lineTo(11.5f, 11.5f)
        moveTo(11.5f, 2.5f)
        lineTo(2.5f, 11.5f)
    }

    val Calendar: ImageVector = icon("calendar", 16, 16) {
        moveTo(2f, 4f)
        lineTo(14f, 4f)
        lineTo(14f, 14f)
        lineTo(2f, 14f)
        close()
        moveTo(2f, 7f)
        lineTo(14f, 7f)
        moveTo(5f, 1.5f)
        lineTo(5f, 4f)
        moveTo(11f, 1.5f)
        lineTo(11f, 4f)
    }

    val Before: ImageVector = icon("before", 14, 14, mirrors = true) {
        moveTo(9f, 2.5f)
        lineTo(4.5f, 7f)
        lineTo(9f, 11.5f)
    }

    val After: ImageVector = icon("after", 14, 14, mirrors = true) {
        moveTo(5f, 2.5f)
        lineTo(9.5f, 7f)
        lineTo(5f, 11.5f)
    }

    val Down: ImageVector = icon("down", 14, 14) {
        moveTo(2.5f, 5f)
        lineTo(7f, 9.5f)
        lineTo(11.5f, 5f)
    }

    val Up: ImageVector = icon("up", 14, 14) {
        moveTo(2.5f, 9f)
        lineTo(7f, 4.5f)
        lineTo(11.5f, 9f)
    }

    val Check: ImageVector = icon("check", 14, 14, line = 2f) {
        moveTo(3f, 7.5f)
        lineTo(6f, 10.5f)
        lineTo(11f, 4f)
    }

    val Undo: ImageVector = icon("undo", 16, 16, mirrors = true) {
        moveTo(5f, 3f)
        lineTo(2f, 6f)
        lineTo(5f, 9f)
        moveTo(2f, 6f)
        lineTo(10f, 6f)
        // The chord from (10,6) to (10,14) is 8, the full diameter for radius 4, so this is a half
        // circle bulging right.
        arcTo(4f, 4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 10f, 14f)
        lineTo(7f, 14f)
    }

    val Redo: ImageVector = icon("redo", 16, 16, mirrors = true) {
        moveTo(11f, 3f)
        lineTo(14f, 6f)
        lineTo(11f, 9f)
        moveTo(14f, 6f)
        lineTo(6f, 6f)
        // Opposite sweep to Undo, so the same half circle bulges left and Redo mirrors Undo.
        arcTo(4f, 4f, 0f, isMoreThanHalf = false, isPositiveArc = false, 6f, 14f)
        lineTo(9f, 14f)
    }

    val Gear: ImageVector = icon("gear", 16, 16) {
        // Eight teeth around the rim, joined by arcs, then a round hub outline.
        for (i in 0 until 8) {
            // Tooth i is centred on i*45°: its base sits at ±14° on radius 5.3 and its tip at ±8°
            // on radius 7.2. The rim arc runs to +31°, which is the next tooth's −14° base
            // (45−14), so the outline never breaks. For i=1 the base lies at 31° and 59° and the
            // tip spans 37° to 53°.
            val angle = i * 45.0
            val (x1, y1) = gearPoint(angle - 14.0, 5.3f)
            val (x2, y2) = gearPoint(angle - 8.0, 7.2f)
            val (x3, y3) = gearPoint(angle + 8.0, 7.2f)
            val (x4, y4) = gearPoint(angle + 14.0, 5.3f)
            val (x5, y5) = gearPoint(angle + 31.0, 5.3f)
            // Only the first tooth moves; each later one continues from where the previous arc
            // ended.
            if (i == 0) moveTo(x1, y1)
            lineTo(x2, y2)
            lineTo(x3, y3)
            lineTo(x4, y4)
            arcTo(5.3f, 5.3f, 0f, isMoreThanHalf = false, isPositiveArc = true, x5, y5)
        }
        // The last arc ends at 346°, the same point as 0−14°, so close meets the starting point.
        close()
        // A hub circle of radius 2.3 about (8,8), split into two half arcs for the same reason as
        // Search.
        moveTo(10.3f, 8f)
        arcTo(2.3f, 2.3f, 0f, isMoreThanHalf = true, isPositiveArc = true, 5.7f, 8f)
        arcTo(2.3f, 2.3f, 0f, isMoreThanHalf = true, isPositiveArc = true, 10.3f, 8f)
        close()
    }

    /**
     * line is the stroke width in viewport units, which equal dp here; mirrors becomes autoMirror,
     * flipping the icon in right-to-left layouts.
     */
    private fun icon(
        name: String,
        width: Int,
        height: Int,
        mirrors: Boolean = false,
        line: Float = 1.5f,
        draw: PathBuilder.() -> Unit,
    ): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = width.dp,
        defaultHeight = height.dp,
        viewportWidth = width.toFloat(),
        viewportHeight = height.toFloat(),
        autoMirror = mirrors,
    ).addPath(
        pathData = PathBuilder().apply(draw).nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = line,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

    private fun lock(path: PathBuilder, open: Boolean) = path.run {
        // body
        moveTo(3f, 7f)
        // Rounded rectangle spanning x 1.5 to 12.5 and y 7 to 14.5, with each corner a 1.5-radius
        // quarter arc.
        lineTo(11f, 7f)
        arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12.5f, 8.5f)
        lineTo(12.5f, 13f)
        arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, isPositiveArc = true, 11f, 14.5f)
        lineTo(3f, 14.5f)
        arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.5f, 13f)
        lineTo(1.5f, 8.5f)
        arcTo(1.5f, 1.5f, 0f, isMoreThanHalf = false, isPositiveArc = true, 3f, 7f)
        close()
        // shackle: drawn open on one leg while unlocked
        moveTo(4f, 7f)
        lineTo(4f, 4.5f)
        // When locked, the arc ends at (10,4.5), so the chord of 6 makes a full half circle about
        // (7,4.5) and the right leg returns to the body. When open, it stops at (9.4,2.8), about
        // 2.94 from that centre, and has no right leg.
        arcTo(
            3f, 3f, 0f,
            isMoreThanHalf = false,
            isPositiveArc = true,
            if (open) 9.4f else 10f,
            if (open) 2.8f else 4.5f,
        )
        if (!open) lineTo(10f, 7f)
    }

    // Point at the given angle and distance from the centre of the 16x16 gear viewport.
    private fun gearPoint(degrees: Double, radius: Float): Pair<Float, Float> {
        val radians = Math.toRadians(degrees)
        // With y growing downward, larger angles run clockwise on screen; for example,
        // gearPoint(0.0, 7.2f) gives (15.2, 8).
        return 8f + radius * cos(radians).toFloat() to 8f + radius * sin(radians).toFloat()
    }
}
