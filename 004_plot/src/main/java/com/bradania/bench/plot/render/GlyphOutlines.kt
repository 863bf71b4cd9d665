package com.bradania.bench.plot.render

import com.bradania.bench.plot.scale.Strict
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.plot.text.FontFace
import com.bradania.bench.plot.text.OpenedFont

import java.awt.geom.AffineTransform
import java.awt.geom.PathIterator

/**
 * Redraws a scene without text.
 *
 * Every text item becomes plain filled paths, so a drawing shows the same letters
 * wherever it is opened, with no font linked.
 */
object GlyphOutlines {
    /** [scene] with every text replaced by filled glyph paths, for plain viewers. */
    fun outlined(scene: Scene): Scene {
        // One opened font per face key serves every text in the scene, and the finally closes them
        // all even when outlining throws.
        val opened = HashMap<String, OpenedFont>()
        try {
            // The cast holds because a Group always comes back from outlinedNode as a copied
            // Group, never null.
            return Scene(scene.widthPt, scene.heightPt, outlinedNode(opened, scene.root) as Group, scene.background, scene.title)
        } finally {
            opened.values.forEach { it.close() }
        }
    }

    /**
     * The filled paths of one text item, in page points, or null when none of its
     * glyphs has an outline — a typeface with no vector data draws nothing rather than
     * an empty path.
     */
    private fun path(text: Text, font: (FontFace) -> OpenedFont): Path? {
        val builder = Path.Builder()
        var filled = false
        val radians = Math.toRadians(text.rotationDeg)
        // Unrotated text takes exact 1 and 0 here without calling Strict at all.
        val matrixCos = if (text.rotationDeg == 0.0) 1.0 else Strict.cos(radians)
        val matrixSin = if (text.rotationDeg == 0.0) 0.0 else Strict.sin(radians)
        var cursor = text.startOffset
        for (run in text.spans) {
            // Font units to points: for example, 12 pt at 1000 units per em gives 0.012 pt per
            // unit.
            val unitScale = run.sizePt / run.face.info.unitsPerEm
            val opened = font(run.face)
            for (index in run.glyphs.indices) {
                val glyph = run.glyphs[index]
                val outline = opened.outline(glyph) ?: continue
                // The transform is built anew for each glyph because translate and scale below
                // change it in place.
                val tx = AffineTransform(matrixCos, matrixSin, -matrixSin, matrixCos, text.x, text.y)
                // Glyph outlines have y pointing up; the page's y points down.
                tx.translate(cursor + run.xOffsets[index], -run.risePt)
                // The negative y scale flips the outline so it sits upright on the page.
                tx.scale(unitScale, -unitScale)
                val points = DoubleArray(6)
                var startX = 0.0
                var startY = 0.0
                val iterator = outline.getPathIterator(tx)
                while (!iterator.isDone) {
                    when (iterator.currentSegment(points)) {
                        PathIterator.SEG_MOVETO -> {
                            builder.moveTo(points[0], points[1])
                            startX = points[0]; startY = points[1]
                        }
                        PathIterator.SEG_LINETO -> {
                            builder.lineTo(points[0], points[1])
                            startX = points[0]; startY = points[1]
                        }
                        PathIterator.SEG_QUADTO -> {
                            // The builder takes the current point along with the
                            // quadratic's control and end points.
                            builder.quadTo(startX, startY, points[0], points[1], points[2], points[3])
                            startX = points[2]; startY = points[3]
                        }
                        PathIterator.SEG_CUBICTO -> {
                            builder.cubicTo(points[0], points[1], points[2], points[3], points[4], points[5])
                            startX = points[4]; startY = points[5]
                        }
                        PathIterator.SEG_CLOSE -> builder.close()
                    }
                    // Any segment at all, even a lone move, counts as drawn, so only a text with
                    // no outline segments returns null.
                    filled = true
                    iterator.next()
                }
            }
            // Offsets within a run count from the run's start, and the cursor advances by the
            // whole run even when some glyphs had no outline.
            cursor += run.advance
        }
        return if (filled) builder.build() else null
    }

    private fun outlinedNode(opened: HashMap<String, OpenedFont>, node: Node): Node? = when (node) {
        is Group -> node.copy(children = node.children.mapNotNull { outlinedNode(opened, it) })
        is Text -> {
            // Faces are keyed by face.key, so a face is opened only on its first use within one
            // outlined call.
            val vector = path(node) { face -> opened.getOrPut(face.key) { face.open() } }
            // A text with no outline is dropped rather than kept as text.
            vector?.let { Shape(node.id, it, node.color, null) }
        }
        else -> node
    }
}
