/*
 * Renders a plot scene graph to a Skia canvas. It paints an optional full-size background, then
 * walks the node tree depth-first and sends each node kind to a Skia draw call. A group with a
 * clip wraps its children in a canvas save and clip that is restored afterwards. Rects, circles
 * and paths draw their fill before their stroke. Text is drawn as positioned glyph blobs in a
 * translated, rotated frame. Each Paint, builder, path, font and blob is closed by use after its
 * draws.
 */
package com.bradania.bench.plot.render

import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.LineCap
import com.bradania.bench.plot.scene.LineJoin
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.MarkerShape
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.RectNode
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.plot.text.TextShaper
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.TextBlob

/** Draws a [com.bradania.bench.plot.scene.Scene] onto a Skia canvas. */
object SkiaRenderer {
    fun draw(scene: Scene, canvas: Canvas) {
        // The background covers the scene from the origin, widthPt by heightPt, and is painted
        // before the root so every node lies over it.
        scene.background?.let { c -> fillPaint(c).use { canvas.drawRect(Rect.makeWH(scene.widthPt.toFloat(), scene.heightPt.toFloat()), it) } }
        node(scene.root, canvas)
    }

    private fun node(node: Node, canvas: Canvas) {
        when (node) {
            is Group -> {
                node.clip?.let { c ->
                    canvas.save()
                    canvas.clipRect(Rect.makeXYWH(c.x.toFloat(), c.y.toFloat(), c.width.toFloat(), c.height.toFloat()), true)
                }
                for (child in node.children) node(child, canvas)
                if (node.clip != null) canvas.restore()
            }
            is RectNode -> {
                val r = Rect.makeXYWH(node.rect.x.toFloat(), node.rect.y.toFloat(), node.rect.width.toFloat(), node.rect.height.toFloat())
                // Stroke is drawn after fill, so the outline stays visible over the fill's edge.
                node.fill?.let { c -> fillPaint(c).use { canvas.drawRect(r, it) } }
                node.stroke?.let { s -> strokePaint(s).use { canvas.drawRect(r, it) } }
            }
            is Line -> strokePaint(node.stroke).use { canvas.drawLine(node.x1.toFloat(), node.y1.toFloat(), node.x2.toFloat(), node.y2.toFloat(), it) }
            is Shape -> path(node.path, node.fill, node.stroke, canvas)
            is Marker -> {
                if (node.shape == MarkerShape.Circle) {
                    // sizePt is the circle's diameter, so sizePt 6 gives radius 3 around the
                    // centre point.
                    val r = (node.sizePt / 2).toFloat()
                    node.fill?.let { c -> fillPaint(c).use { canvas.drawCircle(node.x.toFloat(), node.y.toFloat(), r, it) } }
                    node.stroke?.let { s -> strokePaint(s).use { canvas.drawCircle(node.x.toFloat(), node.y.toFloat(), r, it) } }
                } else {
                    // Non-circle markers become a scene path and share the generic
                    // fill-then-stroke path drawing.
                    path(node.toPath(), node.fill, node.stroke, canvas)
                }
            }
            is Text -> text(node, canvas)
        }
    }

    private fun path(p: com.bradania.bench.plot.scene.Path, fill: Color?, stroke: Stroke?, canvas: Canvas) {
        PathBuilder().use { b ->
            for (seg in p.segments) {
                when (seg) {
                    is com.bradania.bench.plot.scene.Path.MoveTo -> b.moveTo(seg.x.toFloat(), seg.y.toFloat())
                    is com.bradania.bench.plot.scene.Path.LineTo -> b.lineTo(seg.x.toFloat(), seg.y.toFloat())
                    is com.bradania.bench.plot.scene.Path.CubicTo -> b.cubicTo(seg.x1.toFloat(), seg.y1.toFloat(), seg.x2.toFloat(), seg.y2.toFloat(), seg.x.toFloat(), seg.y.toFloat())
                    com.bradania.bench.plot.scene.Path.Close -> b.closePath()
                }
            }
            // detach hands back the finished Skia path, and the fill and stroke draws both reuse
            // that one path.
            b.detach().use { skia ->
                fill?.let { c -> fillPaint(c).use { canvas.drawPath(skia, it) } }
                stroke?.let { s -> strokePaint(s).use { canvas.drawPath(skia, it) } }
            }
        }
    }

    private fun text(t: Text, canvas: Canvas) {
        canvas.save()
        canvas.translate(t.x.toFloat(), t.y.toFloat())
        // Rotation comes after the translate, so text turns about its anchor (x, y); a zero angle
        // skips the call.
        if (t.rotationDeg != 0.0) canvas.rotate(t.rotationDeg.toFloat())
        fillPaint(t.color).use { paint ->
            var along = t.startOffset
            for (span in t.spans) {
                // Glyph ids are narrowed to Short for Skia, and each x offset is relative to the
                // span's start.
                val glyphs = ShortArray(span.glyphs.size) { span.glyphs[it].toShort() }
                val xs = FloatArray(span.xOffsets.size) { span.xOffsets[it].toFloat() }
                // A null blob is skipped without drawing. Rise is negated because canvas y grows
                // downward, so a positive rise lifts the span.
                TextShaper.skiaFont(span.face, span.sizePt).use { font ->
                    TextBlob.makeFromPosH(glyphs, xs, 0f, font)?.use { blob ->
                        canvas.drawTextBlob(blob, along.toFloat(), -span.risePt.toFloat(), paint)
                    }
                }
                along += span.advance
            }
        }
        // Restoring drops the translate and rotation, so later nodes draw in unrotated scene
        // coordinates.
        canvas.restore()
    }

    private fun fillPaint(c: Color) = Paint().apply { isAntiAlias = true; mode = PaintMode.FILL; color = c.argb }

    /**
     * Dashes start at phase 0. A pattern [3] becomes [3, 3], and [2, 1, 4] becomes [2, 1, 4, 2, 1,
     * 4].
     */
    private fun strokePaint(s: Stroke) = Paint().apply {
        isAntiAlias = true
        mode = PaintMode.STROKE
        color = s.color.argb
        strokeWidth = s.widthPt.toFloat()
        // The miter limit is fixed at 4 for every stroke, whatever its join.
        strokeMiter = 4f
        strokeCap = when (s.cap) {
            LineCap.Butt -> PaintStrokeCap.BUTT; LineCap.Round -> PaintStrokeCap.ROUND; LineCap.Square -> PaintStrokeCap.SQUARE
        }
        strokeJoin = when (s.join) {
            LineJoin.Miter -> PaintStrokeJoin.MITER; LineJoin.Round -> PaintStrokeJoin.ROUND; LineJoin.Bevel -> PaintStrokeJoin.BEVEL
        }
        // An odd-length dash pattern is repeated once so that it has an even length.
        s.dash?.let { d -> pathEffect = PathEffect.makeDash(Array(if (d.size % 2 == 0) d.size else d.size * 2) { d[it % d.size].toFloat() }.toFloatArray(), 0f) }
    }
}
