package com.bradania.bench.plot.text

import com.bradania.bench.plot.scale.Strict
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.ShapedSpan
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.plot.scene.TextAnchor

/**
 * A shaped, possibly multi-line text label.
 *
 * [sizePt] is the point size every line shapes at; a line starts at `(x, y)` where `y` is its
 * baseline, its top glyphs reaching up to [top]. [width]/[height] are known as soon as the label
 * is shaped, so a caller can place it before building any scene node.
 */
class Label(
    val lines: List<Line>,
    val metrics: LineMetrics,
    val sizePt: Double,
) {
    class Line(val spans: List<ShapedSpan>) { val width: Double = spans.sumOf { it.advance } }

    val spans: List<ShapedSpan> get() = lines.flatMap { it.spans }

    /** Widest line. */
    val width: Double = lines.maxOf { it.width }

    /** Reach above the first baseline: the tallest glyph of the first line; [height] is built from it. */
    val top: Double = lines.first().spans.let { spans ->
        if (spans.isEmpty()) metrics.capHeight
        else {
            val capHeight = metrics.capHeight
            // Spans whose face language isn't "en" can also reach SQUARE_TOP em of their own size
            // above their rise.
            val cjk = spans.filter { it.face.language != "en" }
                .maxOfOrNull { it.risePt + it.sizePt * SQUARE_TOP }
            // Each span's cap height is scaled by its size over the label's [sizePt], then
            // raised by its rise. For example, at 10 pt with capHeight 7, a 7 pt superscript
            // raised 3.6 reaches 3.6 + 4.9 = 8.5, above the plain 7.
            maxOf(capHeight, spans.maxOf { it.risePt + it.sizePt * (metrics.capHeight / sizePt) }, cjk ?: 0.0)
        }
    }
    /**
     * There is one LINE_STEP per line after the first. For example, 3 lines at 10 pt give 2 × 10 ×
     * 1.2 = 24.
     */
    val lead: Double get() = (lines.size - 1) * sizePt * LINE_STEP
    val height: Double get() = (top + lead) + metrics.descent

    /** The scene node at `(x, y)`. A lone non-empty line stays a single [Text]; otherwise the label
     *  is a [Group] of [Text]s, one per non-empty line, stepped along `d = (−sin θ, cos θ)` —
     *  y-down, so 0° steps down (`d = (0,1)`) and −90° steps right (`d = (1,0)`). */
    fun node(
        id: String?, x: Double, y: Double,
        anchor: TextAnchor = TextAnchor.Start, rotationDeg: Double = 0.0, color: Color = Color.black,
    ): Node {
        // A single empty line falls through to an empty Group.
        if (lines.size == 1 && lines[0].spans.isNotEmpty()) return Text(id, x, y, lines[0].spans, anchor, rotationDeg, color)
        val (dx, dy) = down(rotationDeg)
        return Group(id, lines.mapIndexedNotNull { index, line ->
            if (line.spans.isEmpty()) null
            else {
                // The index also counts skipped empty lines, so a blank line still leaves a
                // one-step gap.
                val displace = index * sizePt * LINE_STEP
                Text(null, x + dx * displace, y + dy * displace, line.spans, anchor, rotationDeg, color)
            }
        })
    }

    companion object {
        /** Lines stack 1.2 em apart. Unicode super-/subscript characters are shaped at
         *  0.7×[sizePt] and raised 0.36 em / lowered 0.16 em from the baseline. */
        private const val LINE_STEP = 1.2
        private const val SQUARE_TOP = 0.86
        private const val SCRIPT_SCALE = 0.7
        private const val SUPERSCRIPT_RISE = 0.36
        private const val SUBSCRIPT_DROP = -0.16

        fun shape(
            text: String, fonts: FontSet, sizePt: Double,
            style: FontStyle = FontStyle.Regular,
            minSizePt: Double = 0.0,
        ): Label {
            // The script size never falls below the smaller of minSizePt and sizePt.
            val scriptSize = maxOf(sizePt * SCRIPT_SCALE, minOf(minSizePt, sizePt))
            val lines = LabelMarkup.parse(text).map { runs ->
                Line(runs.flatMap { run ->
                    val runStyle = if (run.italic) style.italicized() else style
                    pieces(run.text).flatMap { (kind, raw) ->
                        fonts.runs(raw, runStyle).map { (face, glyphs) ->
                            when (kind) {
                                Kind.Plain -> TextShaper.shape(glyphs, face, sizePt)
                                Kind.Super -> TextShaper.shape(glyphs, face, scriptSize, sizePt * SUPERSCRIPT_RISE)
                                // SUBSCRIPT_DROP is negative, so this rise lowers the piece.
                                Kind.Sub -> TextShaper.shape(glyphs, face, scriptSize, sizePt * SUBSCRIPT_DROP)
                            }
                        }
                    }
                })
            }
            // Metrics come from the base style's face at sizePt, whatever faces the runs used.
            return Label(lines, TextShaper.metrics(fonts.face(style), sizePt), sizePt)
        }

        private enum class Kind { Plain, Super, Sub }

        /** Split text into maximal same-kind pieces, mapping super-/subscript characters to their
         *  plain forms. */
        private fun pieces(text: String): List<Pair<Kind, String>> {
            val out = mutableListOf<Pair<Kind, StringBuilder>>()
            text.forEach { ch ->
                val (kind, plain) = when (ch) {
                    in SUPERSCRIPTS -> Kind.Super to SUPERSCRIPTS.getValue(ch)
                    in SUBSCRIPTS -> Kind.Sub to SUBSCRIPTS.getValue(ch)
                    else -> Kind.Plain to ch
                }
                val last = out.lastOrNull()
                // Consecutive characters of the same kind append to one buffer, and each change of
                // kind starts a new piece.
                if (last?.first == kind) out.last().second.append(plain) else out.add(kind to StringBuilder().append(plain))
            }
            return out.map { (kind, buf) -> kind to buf.toString() }
        }

        /**
         * The angles 0° and −90° get exact vectors, because sin/cos of the radian value would
         * leave tiny non-zero residues in the step.
         */
        private fun down(rotationDeg: Double): Pair<Double, Double> = when (rotationDeg) {
            0.0 -> 0.0 to 1.0
            -90.0 -> 1.0 to 0.0
            else -> {
                val a = Math.toRadians(rotationDeg)
                -Strict.sin(a) to Strict.cos(a)
            }
        }

        private val SUPERSCRIPTS = mapOf(
            '⁰' to '0', '¹' to '1', '²' to '2', '³' to '3', '⁴' to '4',
            '⁵' to '5', '⁶' to '6', '⁷' to '7', '⁸' to '8', '⁹' to '9',
            '⁻' to '−', '⁺' to '+', 'ⁿ' to 'n',
        )

        private val SUBSCRIPTS = mapOf(
            '₀' to '0', '₁' to '1', '₂' to '2', '₃' to '3', '₄' to '4',
            '₅' to '5', '₆' to '6', '₇' to '7', '₈' to '8', '₉' to '9',
            '₋' to '−', '₊' to '+',
        )
    }
}
