/*
 * Turns a scene into one SVG document string. A fresh Writer first walks the scene to gather its
 * distinct clip rectangles. It then writes the header, optional title, a defs block of numbered
 * clipPaths and the optional background, and recurses from the root node. Groups point at their
 * clipPath by the rectangle's position in that list. All output goes through one shared buffer,
 * and the indent depth rises and falls around each nested block.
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
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Rect
import com.bradania.bench.plot.scene.RectNode
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.ShapedSpan
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.plot.scene.TextAnchor

/**
 * Serializes a [Scene] to SVG 1.1: vector, coordinates in points, text, clip paths.
 *
 * The document declares its own size (`width`/`height` in pt, with a matching `viewBox`).
 *
 * Text is emitted as `<text>` carrying the first run's font; further runs are `<tspan>`s that only
 * state what differs from the first run.
 *
 * Each run carries the whole font list, kin included, so a viewer that lacks the resolved face
 * falls to a *same-advance* fallback instead of reflowing the line.
 */
object SvgWriter {

    /** Same-advance fallbacks used when a face lists no kin. */
    private val SAME_WIDTHS = listOf("Arial", "Liberation Sans", "Helvetica")

    /**
     * Render [scene] to an SVG document.
     *
     * With [SvgOptions.outlineText] on, the text is first turned into outlines by [GlyphOutlines].
     */
    fun write(scene: Scene, options: SvgOptions = SvgOptions()): String {
        // Outlining is applied to the whole scene before writing, so Writer itself never looks at
        // the options.
        val shown = if (options.outlineText) GlyphOutlines.outlined(scene) else scene
        return Writer(shown).write()
    }

    /**
     * Holds the state of a single document: the output buffer, the clip list and the current
     * indent.
     */
    private class Writer(private val scene: Scene) {

        private val out = StringBuilder()
        /**
         * Distinct clip rectangles in first-seen walk order, compared by equality; the one at
         * index i gets the id clip-(i+1).
         */
        private val clips = ArrayList<Rect>()
        /**
         * Starts at 1 because every element inside the svg root is indented one level, while the
         * svg tags themselves are appended without indent.
         */
        private var depth = 1

        fun write(): String {
            // This must finish before node() runs, because each group looks up its clip id by
            // indexOf in this list.
            scene.walk { if (it is Group) it.clip?.let { c -> if (c !in clips) clips.add(c) } }

            // The same numbers feed both the pt size and the viewBox, so one user unit equals one
            // point.
            val w = Num.pt(scene.widthPt)
            val h = Num.pt(scene.heightPt)
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            out.append(
                "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" " +
                    "width=\"${w}pt\" height=\"${h}pt\" viewBox=\"0 0 $w $h\">\n",
            )
            scene.title?.let { line("<title>${escape(it)}</title>") }

            // A defs block is written only when at least one group clips.
            if (clips.isNotEmpty()) {
                line("<defs>")
                depth++
                clips.forEachIndexed { i, c ->
                    line("<clipPath id=\"clip-${i + 1}\"><rect${rect(c)}/></clipPath>")
                }
                depth--
                line("</defs>")
            }

            // The background is emitted before the root, so it paints under everything and covers
            // the full page.
            scene.background?.let {
                line("<rect id=\"background\"${rect(Rect(0.0, 0.0, scene.widthPt, scene.heightPt))}${fill(it)}/>")
            }
            node(scene.root)
            out.append("</svg>\n")
            return out.toString()
        }

        private fun node(n: Node) {
            when (n) {
                is Group -> {
                    // Equal rectangles share one clipPath; for example, the third distinct clip
                    // found in the walk becomes url(#clip-3).
                    val clip = n.clip?.let { " clip-path=\"url(#clip-${clips.indexOf(it) + 1})\"" }.orEmpty()
                    line("<g${id(n)}$clip>")
                    depth++
                    n.children.forEach { node(it) }
                    depth--
                    line("</g>")
                }
                is Line -> line(
                    "<line${id(n)} x1=\"${Num.pt(n.x1)}\" y1=\"${Num.pt(n.y1)}\" " +
                        "x2=\"${Num.pt(n.x2)}\" y2=\"${Num.pt(n.y2)}\"${stroke(n.stroke)}/>",
                )
                is RectNode -> line("<rect${id(n)}${rect(n.rect)}${fill(n.fill)}${stroke(n.stroke)}/>")
                is Shape -> line("<path${id(n)} d=\"${path(n.path)}\"${fill(n.fill)}${stroke(n.stroke)}/>")
                is Marker -> when (n.shape) {
                    // Circles use half of sizePt as the radius; every other marker shape is drawn
                    // as a path from toPath().
                    MarkerShape.Circle -> line(
                        "<circle${id(n)} cx=\"${Num.pt(n.x)}\" cy=\"${Num.pt(n.y)}\" " +
                            "r=\"${Num.pt(n.sizePt / 2)}\"${fill(n.fill)}${stroke(n.stroke)}/>",
                    )
                    else -> line("<path${id(n)} d=\"${path(n.toPath())}\"${fill(n.fill)}${stroke(n.stroke)}/>")
                }
                is Text -> text(n)
            }
        }

        private fun text(t: Text) {
            // A Text needs at least one span, since first() throws on an empty list.
            val first = t.spans.first()
            val x = Num.pt(t.x)
            val y = Num.pt(t.y)
            val anchor = when (t.anchor) {
                TextAnchor.Start -> ""
                TextAnchor.Middle -> " text-anchor=\"middle\""
                TextAnchor.End -> " text-anchor=\"end\""
            }
            // Rotation turns about the anchor point itself, not about the origin.
            val rotate = if (t.rotationDeg == 0.0) "" else " transform=\"rotate(${Num.pt(t.rotationDeg)} $x $y)\""

            // A single run without rise needs no spans; otherwise every run becomes a tspan.
            val body = if (t.spans.size == 1 && first.risePt == 0.0) {
                escape(first.text)
            } else {
                // Holds the previous run's rise; dy is relative in SVG, so each tspan shifts by
                // the change in rise. For rises 0, 3, 0 the dy values are none, -3 and 3, and y
                // grows downward.
                var rise = 0.0
                t.spans.joinToString("") { s ->
                    val dy = rise - s.risePt
                    rise = s.risePt
                    val shift = if (dy == 0.0) "" else " dy=\"${Num.pt(dy)}\""
                    "<tspan$shift${unlike(s, first)}>${escape(s.text)}</tspan>"
                }
            }
            // The first run's font sits on the text element, and tspans inherit it. xml:space
            // keeps leading, trailing and repeated spaces.
            line("<text${id(t)} x=\"$x\" y=\"$y\"$rotate${font(first)}$anchor${fill(t.color)} xml:space=\"preserve\">$body</text>")
        }

        /** Attributes that move a run off the first one's family, size, weight or slope. */
        private fun unlike(s: ShapedSpan, first: ShapedSpan): String = buildString {
            // Only the family name is compared, so a run with the same family but other kin writes
            // no font-family.
            if (s.face.family != first.face.family) append(" font-family=\"${families(s)}\"")
            if (s.sizePt != first.sizePt) append(" font-size=\"${Num.pt(s.sizePt)}\"")
            if (s.face.style.bold != first.face.style.bold) {
                // An explicit normal is needed, or the tspan would inherit bold from the text
                // element.
                append(if (s.face.style.bold) " font-weight=\"bold\"" else " font-weight=\"normal\"")
            }
            if (s.face.style.italic != first.face.style.italic) {
                append(if (s.face.style.italic) " font-style=\"italic\"" else " font-style=\"normal\"")
            }
        }

        /** The run's real family first, then width-compatible stand-ins, then a generic family. */
        private fun families(s: ShapedSpan): String {
            // Example: family Arial with no kin gives Arial, 'Liberation Sans', Helvetica,
            // sans-serif after distinct() drops the repeated Arial.
            val list = buildList {
                add(s.face.family)
                addAll(s.face.kin.ifEmpty { SAME_WIDTHS })
            }
            // Names with spaces are single-quoted because the attribute value itself is
            // double-quoted.
            return list.distinct().joinToString(", ") { if (' ' in it) "'$it'" else it } + ", sans-serif"
        }

        private fun font(s: ShapedSpan): String {
            // Only non-default weight and slope are written.
            val style = (if (s.face.style.bold) " font-weight=\"bold\"" else "") +
                (if (s.face.style.italic) " font-style=\"italic\"" else "")
            return " font-family=\"${families(s)}\" font-size=\"${Num.pt(s.sizePt)}\"$style"
        }

        private fun path(p: Path): String = buildString {
            // Commands are absolute. Coordinates are space-separated within a segment, and the
            // command letters alone separate segments.
            for (seg in p.segments) when (seg) {
                is Path.MoveTo -> append("M").append(Num.pt(seg.x)).append(' ').append(Num.pt(seg.y))
                is Path.LineTo -> append("L").append(Num.pt(seg.x)).append(' ').append(Num.pt(seg.y))
                is Path.CubicTo -> append("C")
                    .append(Num.pt(seg.x1)).append(' ').append(Num.pt(seg.y1)).append(' ')
                    .append(Num.pt(seg.x2)).append(' ').append(Num.pt(seg.y2)).append(' ')
                    .append(Num.pt(seg.x)).append(' ').append(Num.pt(seg.y))
                Path.Close -> append("Z")
            }
        }

        private fun rect(r: Rect): String =
            " x=\"${Num.pt(r.x)}\" y=\"${Num.pt(r.y)}\" width=\"${Num.pt(r.width)}\" height=\"${Num.pt(r.height)}\""

        private fun fill(c: Color?): String = when {
            // An explicit none is needed because SVG fills with black by default.
            c == null -> " fill=\"none\""
            // Alpha runs 0 to 255 and is scaled to 0 to 1; for example, alpha 128 gives 128 / 255,
            // about 0.502, before Num.unit formats it.
            c.isOpaque -> " fill=\"${c.hex}\""
            else -> " fill=\"${c.hex}\" fill-opacity=\"${Num.unit(c.alpha / 255.0)}\""
        }

        private fun stroke(s: Stroke?): String {
            // A null stroke writes nothing, leaving the SVG default of no stroke.
            if (s == null) return ""
            return buildString {
                append(" stroke=\"${s.color.hex}\"")
                if (!s.color.isOpaque) append(" stroke-opacity=\"${Num.unit(s.color.alpha / 255.0)}\"")
                append(" stroke-width=\"${Num.pt(s.widthPt)}\"")
                // Butt caps and miter joins are the SVG defaults, so they are left out.
                if (s.cap != LineCap.Butt) {
                    val cap = if (s.cap == LineCap.Round) "round" else "square"
                    append(" stroke-linecap=\"$cap\"")
                }
                if (s.join != LineJoin.Miter) {
                    val join = if (s.join == LineJoin.Round) "round" else "bevel"
                    append(" stroke-linejoin=\"$join\"")
                }
                // Dash lengths are written in points, separated by spaces.
                s.dash?.let { d -> append(" stroke-dasharray=\"${d.joinToString(" ") { Num.pt(it) }}\"") }
            }
        }

        /**
         * Ids are escaped like text because they go into a double-quoted attribute.
         */
        private fun id(n: Node): String = n.id?.let { " id=\"${escape(it)}\"" } ?: ""

        private fun line(s: String) {
            // Two spaces per level of depth.
            repeat(depth) { out.append("  ") }
            out.append(s).append('\n')
        }

        private fun escape(s: String): String = buildString {
            // Iterating code points lets characters beyond the BMP be checked as a whole. Anything
            // outside the allowed ranges is dropped without notice.
            s.codePoints().forEach { cp ->
                when {
                    cp == '&'.code -> append("&amp;")
                    cp == '<'.code -> append("&lt;")
                    cp == '>'.code -> append("&gt;")
                    // The double quote is escaped because escaped strings also land inside
                    // double-quoted attributes.
                    cp == '"'.code -> append("&quot;")
                    // XML 1.0 forbids most control characters and the lone surrogates.
                    cp == 0x9 || cp == 0xA || cp == 0xD -> appendCodePoint(cp)
                    cp in 0x20..0xD7FF -> appendCodePoint(cp)
                    cp in 0xE000..0xFFFD -> appendCodePoint(cp)
                    cp in 0x10000..0x10FFFF -> appendCodePoint(cp)
                    else -> Unit
                }
            }
        }
    }
}
