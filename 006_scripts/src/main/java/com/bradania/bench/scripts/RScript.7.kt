package com.bradania.bench.scripts

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.records.BoxShape
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.Spread
import com.bradania.bench.records.Whiskers

/**
 * The figure written as an R script.
 */
class RScript(private val page: Page, private val r: RSyntax) {

    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val computed: Computed,
        private val error: Spread,
        private val isTwoWay: Boolean,
        private val lineWidth: String,
        private val curveWidth: String,
        private val markerCex: String,
        private val plotWidthIn: Double,
        private val i: String
    ) {
        private fun columnNames(at: String, labels: String, items: List<Category>) {
            out.add("axis(1, at = $at, labels = FALSE, lwd = 0, lwd.ticks = $lineWidth)")
            // One row of names under the axis, `offset` lines below it
            fun names(texts: String, offset: Double) {
                out.add("mtext($texts, side = 1, line = ${r.number(offset)}, at = $at)")
            }
            val lines = items.map { Syntax.lines(it.markup) }
            // Only single-line names with no italics can use the prepared labels vector.
            if (lines.all { it.size == 1 && it[0].none { run -> run.italic } }) {
                names(labels, 0.7)
            } else if (lines.none { label -> label.any { line -> line.any { run -> run.italic } } }) {
                // Plain names that run over several lines
                names("c(" + items.joinToString(", ") { r.text(it.name) } + ")", 0.7)
            } else {
                // Italic runs need an expression per line, so each line gets its own row
                (0 until lines.maxOf { it.size }).forEach { n ->
                    names("c(" + lines.joinToString(", ") { r.expression(it.getOrElse(n) { emptyList() }) } + ")", 0.7 + round2(1.2 * n))
                }
            }
        }
        private fun spread(y: String): String {
            need("spread")
            // In two-way figures the jitter stays inside the cell. With 2 groups it is held to 0.8
            // / 2 * 0.48 = 0.192.
            val room = if (isTwoWay) ", " + r.number(round3(0.8 / story.groups.size * 0.48)) else ""
            // Marker diameter in inches, with a small margin (markerPt * 1.06 / 72).
            return "spread($y, ${r.number(round3(story.markerPt * 1.06 / 72))}$room)"
        }
        private fun round3(v: Double) = Math.round(v * 1000) / 1000.0
        private fun subjectLooks() {
            val count = story.drawnSubjects.size
            out.add("subjects <- unique(data\$subject[order(data\$group)])")
            // Palette colours repeat once there are more subjects than colours.
            out.add("subject_colors <- rep(${r.texts((0 until minOf(count, story.paletteSize)).map { story.colorOf(it).hex })}, length.out = length(subjects))")
            out.add("subject_symbols <- ${pch("seq_along(subjects)", count)}")
        }
        private fun columns() {
            val groups = story.groups.size
            val slots = if (isTwoWay) story.conditions.size else groups
            val slotIn = plotWidthIn / slots
            val column = if (isTwoWay) 0.8 / groups else 1.0
            // Half a column's width, capped at 2.6 text heights in slot units. With 10 pt text and
            // 1-inch slots the cap is 2.6 * 10 / 72 ≈ 0.361, so a one-way figure keeps 0.32.
            val half = round2(minOf(column * if (isTwoWay) 0.42 else 0.32, 2.6 * page.style.textPt / 72 / slotIn))
            frame(slots)
            val subjects = recipe.style.colorBy == ColorBy.Subject && recipe.style.showPoints

            out.blank()
            // Groups sit evenly around each condition index. With 3 groups the step is 0.267,
            // giving offsets of -0.267, 0 and 0.267.
            if (isTwoWay) out.add("at <- rep(seq_along(conditions), each = $groups) + (rep(seq_len($groups), length(conditions)) - ${r.number((groups + 1) / 2.0)}) * ${r.number(round3(column))}   # where each cell stands")
            else out.add("at <- seq_along(groups)")
            if (isTwoWay) out.add("cell_colors <- rep(colors, length(conditions))")
            if (isTwoWay) out.add("symbols <- rep(${pch("seq_along(groups)", groups)}, length(conditions))")
            val color = if (isTwoWay) "cell_colors" else "colors"
            if (recipe.style.bar) {
                // A log axis has no zero, so bars rise from its minimum. Otherwise zero is clamped
                // into the axis range: a 5–20 axis starts at 5, and a -10 to -2 axis starts at -2.
                val base = if (story.y.isLog()) story.y.min else maxOf(story.y.min, minOf(0.0, story.y.max))
                out.add("rect(at - ${r.number(half)}, ${r.number(base)}, at + ${r.number(half)}, center, col = adjustcolor($color, alpha.f = 0.45))")
            }
            if (recipe.style.showPoints) {
                val values = if (isTwoWay) "data\$value[data\$cell == levels(data\$cell)[i]]" else "data\$value[data\$group == groups[i]]"
                if (subjects) subjectLooks()
                out.add("for (i in seq_along(at)) {")
                if (subjects) {
                    out.indented("d <- data[data\$group == groups[i], ]\n  who <- match(d\$subject, subjects)")
                    out.indented("points(at[i] + ${spread("d\$value")}, d\$value, pch = subject_symbols[who], bg = subject_colors[who], ${ring("subject_colors[who]")}, cex = $markerCex${clip()})")
                } else {
                    out.indented("y <- $values")
                    out.indented("points(at[i] + ${spread("y")}, y, pch = ${if (isTwoWay) "symbols[i]" else "21"}, bg = $color[i], ${ring("$color[i]")}, cex = $markerCex${clip()})")
                }
                out.add("}")
            }
            // A cell with fewer than two values gets no centre line, because its single point
            // already marks it. This applies only when points are drawn without bars.
            val alone = computed.cells.any { it.n < 2 } && !recipe.style.bar && recipe.style.showPoints
            if (!recipe.style.bar) {
                val w = r.number(round3(half * 0.6))
                out.add("segments(at - $w, ${if (alone) "ifelse(n > 1, center, NA)" else "center"}, at + $w, col = \"black\", lwd = $curveWidth${if (alone) ")   # one value is its own centre" else ")"}")
            }
            if (error != Spread.None) {
                need("error_bar")
                out.add("error_bar(at, low, high, ${r.number(round3(half * 0.3))})")
            }
            if (isTwoWay) {
                columnNames("seq_along(conditions)", "condition_labels", story.conditions)
                key(if (recipe.style.bar) "fill" else "points")
            } else {
                columnNames("at", "labels", story.groups)
                if (subjects) legend("subjects", "pch = subject_symbols, pt.bg = subject_colors, ${ring("subject_colors", "pt.lwd")}, pt.cex = $markerCex")
            }
        }
        /**
         * An uncut axis lets markers spill past the plot region instead of being clipped.
         */
        private fun clip() = if (story.isCut()) "" else ", xpd = NA"
        private fun boxes() {
            val shape = recipe.style.shape
            val slotIn = plotWidthIn / story.groups.size
            val half = round2(minOf(0.32, 2.6 * page.style.textPt / 72 / slotIn))
            // Beside a violin the box is a narrow inset: 0.3 of the half-width, at most 0.8 text
            // heights.
            val boxHalf = if (shape == BoxShape.BoxViolin) round2(minOf(half * 0.3, 0.8 * page.style.textPt / 72 / slotIn)) else half
            frame(story.groups.size)
            out.blank()
            if (shape != BoxShape.Box) need("edge")
            val log = story.y.isLog()
            val isBox = shape != BoxShape.Violin
            // The cast assumes column data. This must flag exactly the groups the script's
            // has_shape test rejects (fewer than three values, or one distinct value), or the
            // generated if/next lines go out of step.
            val noViolin = (story.data as FigureData.Columns).groups.any { g -> !(g.values.size >= 3 && g.values.map { it.value }.distinct().size >= 2) }
            val subjects = recipe.style.colorBy == ColorBy.Subject && recipe.style.showPoints
            if (subjects) subjectLooks()
            out.add("for (i in seq_along(groups)) {")
            val b = Code(r)
            b.add("y <- data\$value[data\$group == groups[i]]")
            b.add("q <- quartiles[, i]")
            if (shape != BoxShape.Box) {
                b.add("# The violin: a Gaussian kernel density with Silverman's bandwidth, from the lowest to the highest value")
                // On a log axis the density is estimated on log10 values and mapped back. This
                // needs every value to be positive.
                val density = if (log) "shape <- density(log10(y), from = log10(min(y)), to = log10(max(y)))\nshape\$x <- 10^shape\$x" else "shape <- density(y, from = min(y), to = max(y))"
                val wide = r.number(round2(minOf(0.42, 4.2 * page.style.textPt / 72 / slotIn)))
                val draw = "$density\nwidth <- $wide * shape\$y / max(shape\$y)\npolygon(c(i - width, rev(i + width)), c(shape\$x, rev(shape\$x)), col = adjustcolor(colors[i], alpha.f = 0.35), border = edge(colors[i]))"
                if (noViolin) {
                    b.add("has_shape <- length(y) > 2 && length(unique(y)) > 1".padEnd(58) + "# fewer values have none")
                    b.add("if (has_shape) {")
                    b.indented(draw); b.add("}")
                } else b.add(draw)
            }
            if (isBox) {
                val fill = if (shape == BoxShape.BoxViolin) "\"white\"" else "adjustcolor(colors[i], alpha.f = 0.35)"
                b.add("rect(i - ${r.number(boxHalf)}, q[1], i + ${r.number(boxHalf)}, q[3], col = $fill, border = NA)")
                if (recipe.style.whiskers == Whiskers.Tukey) {
                    b.add("inside <- y[y >= q[1] - 1.5 * (q[3] - q[1]) & y <= q[3] + 1.5 * (q[3] - q[1])]")
                    // Whisker ends never fall inside the box, even when no value lies between a
                    // quartile and its fence.
                    b.add("ends <- c(min(inside, q[1]), max(inside, q[3]))".padEnd(58) + "# the farthest values within 1.5 interquartile ranges of the box")
                } else b.add("ends <- range(y)")
            }
            val symbol = "pch = 21, bg = colors[i], ${ring("colors[i]")}, cex = $markerCex${clip()}"
            if (subjects) {
                b.add("who <- match(data\$subject[data\$group == groups[i]], subjects)")
                b.add("points(i + ${spread("y")}, y, pch = subject_symbols[who], bg = subject_colors[who], ${ring("subject_colors[who]")}, cex = $markerCex${clip()})")
            } else if (recipe.style.showPoints) b.add("points(i + ${spread("y")}, y, $symbol)")
            else if (isBox) {
                // Values beyond the whiskers are drawn only when points are hidden, since shown
                // points already include them.
                b.add("beyond <- y[y < ends[1] | y > ends[2]]")
                b.add("points(rep(i, length(beyond)), beyond, $symbol)")
            } else if (noViolin) b.add("if (!has_shape) points(i + ${spread("y")}, y, $symbol)")
            if (isBox) {
                val cap = r.number(round3(boxHalf * 0.5))
                b.add("segments(i, c(q[1], q[3]), i, ends)")
                b.add("segments(i - $cap, ends, i + $cap, ends)")
                // The outline comes after the points so it stays visible. The fill was drawn first
                // so that it lies underneath.
                b.add("rect(i - ${r.number(boxHalf)}, q[1], i + ${r.number(boxHalf)}, q[3])")
                b.add("segments(i - ${r.number(boxHalf)}, q[2], i + ${r.number(boxHalf)}, q[2], lwd = $curveWidth, lend = 1)")
            } else {
                // rule = 2 holds quartiles beyond the density's ends at the end widths.
                val acrossLine = "across <- approx(shape\$x, width, q, rule = 2)\$y"
                b.add(if (noViolin) "if (!has_shape) next\n$acrossLine" else acrossLine)
                // Quartiles are dashed and thin, and the median is solid and thicker.
                b.add("segments(i - across, q, i + across, q, lty = c(2, 1, 2), lwd = c($lineWidth, $curveWidth, $lineWidth), lend = 1)")
            }
            out.indented(b)
            out.add("}")
            columnNames("seq_along(groups)", "labels", story.groups)
            if (subjects) legend("subjects", "pch = subject_symbols, pt.bg = subject_colors, ${ring("subject_colors", "pt.lwd")}, pt.cex = $markerCex")
        }
    }
}
