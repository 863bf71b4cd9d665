package com.bradania.bench.scripts

import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.FitOutcome
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.Spread
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.min
import kotlin.math.pow

/**
 * Writes an R script that draws the figure of a recipe.
 */
class RScript(private val page: Page, private val r: RSyntax) {

    private companion object {
        /** R functions a script defines once, before the first figure that needs them. */
        val HELPERS: Map<String, String> = mapOf(
            "error_bar" to """
                error_bar <- function(x, low, high, half) {
                    segments(x - half, low, x + half, low, lwd = curve_width)
                    segments(x - half, high, x + half, high, lwd = curve_width)
                    segments(x, low, x, high, lwd = curve_width)
                }
            """.trimIndent() + "\n",
            "bracket" to """
                bracket <- function(left, right, level, mark) {
                    top <- level + 0.5
                    segments(left, level, left, top, lwd = curve_width)
                    segments(right, level, right, top, lwd = curve_width)
                    segments(left, top, right, top, lwd = curve_width)
                    text((left + right) / 2, top + 0.5, mark)
                }
            """.trimIndent() + "\n",
        )

    }

    /** Everything a figure was told about, with the arithmetic already done. */
    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val computed: Computed,
        private val error: Spread,
        private val isTwoWay: Boolean,
        private val several: Boolean,
        private val half: String,
        private val curveWidth: String,
        private val markerCex: String,
        private val plotWidthIn: Double,
        private val plotHeightIn: Double,
        private val lineIn: Double,
        private val i: String,
        private val noteInset: String,
    ) {

        /** Paired measurements: one line per subject across the conditions, with the centres beside them. */
        private fun paired() {
            val data = story.data as FigureData.Paired
            // Two text heights in x units, at most 0.26. With textPt 9, a 3 in plot and 3 groups,
            // one unit is 1 in, so span is 0.25.
            val span = round3(min(0.26, 2 * page.style.textPt / 72 / (plotWidthIn / story.groups.size)))
            // The cap is 0.8 of span or 1.4 text heights, whichever is less. With the numbers
            // above that is min(0.2, 0.175), so 0.175.
            val capHalf = round3(min(span * 0.8, 1.4 * page.style.textPt / 72 / (plotWidthIn / story.groups.size)))
            frame(story.groups.size)
            out.blank()
            // One colour per group, or per subject when the recipe colours by subject.
            val bySubject = recipe.style.colorBy == ColorBy.Subject
            if (bySubject) {
                // Colours stop at the palette size, and `rep(..., length.out)` recycles them over
                // any further subjects.
                val n = min(data.subjects.size, story.paletteSize)
                val names = List(n) { story.colorOf(it).hex }
                out.add("subject_colors <- rep(${r.texts(names)}, length.out = nrow(pairs))")
                val lines = List(n) { story.colorOf(it).onWhite().hex }
                out.add("subject_lines <- rep(${r.texts(lines)}, length.out = nrow(pairs))")
                // Each subject keeps one symbol in every condition.
                out.add("subject_symbols <- ${pch("seq_len(nrow(pairs))", data.subjects.size)}")
            }
            // Without colouring by subject, every subject's line is drawn in gray55.
            out.add(
                "for (s in seq_len(nrow(pairs))) lines(seq_along(groups), pairs[s, ], col = " +
                    (if (bySubject) "subject_lines[s]" else "\"gray55\"") + ")",
            )
            if (recipe.style.showPoints) {
                out.add(
                    if (bySubject)
                        "for (i in seq_along(groups)) points(rep(i, nrow(pairs)), pairs[, i], pch = subject_symbols, " +
                            "bg = subject_colors, ${ring("subject_colors")}, cex = $markerCex${clip()})"
                    else
                        "for (i in seq_along(groups)) points(rep(i, nrow(pairs)), pairs[, i], pch = 21, " +
                            "bg = colors[i], ${ring("colors[i]")}, cex = $markerCex${clip()})",
                )
            }
            out.add("# The centres stand beside the points: left of the first condition, right of the others")
            // With span 0.25, the centres stand at 0.75 for the first condition and at 2.25, 3.25
            // and so on for the others.
            out.add("beside <- seq_along(groups) + ifelse(seq_along(groups) == 1, -${r.number(span)}, ${r.number(span)})")
            // The centre segment reaches 0.6 of capHalf each way, and the error bar's cap 0.3.
            val capW = r.number(round3(capHalf * 0.6))
            // A column with fewer than two values has no centre; NA leaves it undrawn.
            val alone = computed.cells.any { it.n < 2 }
            out.add(
                "segments(beside - $capW, " +
                    (if (alone) "ifelse(n > 1, center, NA)" else "center") +
                    ", beside + $capW, lwd = $curveWidth)",
            )
            if (error != Spread.None) {
                need("error_bar")
                out.add("error_bar(beside, low, high, ${r.number(round3(capHalf * 0.3))})")
            }
            columnNames("seq_along(groups)", "labels", story.groups)
            if (bySubject) legend(
                "rownames(pairs)",
                "pch = subject_symbols, pt.bg = subject_colors, ${ring("subject_colors", "pt.lwd")}, " +
                    "pt.cex = $markerCex",
            )
        }

        /** Draws a bracket over each comparison, marked with its p value. */
        private fun brackets() {
            if (story.brackets.isEmpty()) return
            need("bracket")
            // The rank and t tests leave their p value in `test`; the other outcomes leave it in
            // `p`.
            val p = when (computed.test) {
                is TestOutcome.T, is TestOutcome.MannWhitney, is TestOutcome.SignedRank ->
                    "test\$p.value"
                else -> "p"
            }
            out.blank()
            val column = { series: Int -> bracketsLambda(series) }
            // A single bracket stands at height 1 and needs no vectors.
            if (story.brackets.size == 1) {
                val b = story.brackets[0]
                // The one-way, Kruskal and two-way outcomes use only the first entry of `p` for a
                // single bracket.
                val p1 = if (p == "p" && (computed.test is TestOutcome.OneWay ||
                    computed.test is TestOutcome.Kruskal || computed.test is TestOutcome.TwoWay)
                ) "p[1]" else p
                out.add("bracket(${column(b.from)}, ${column(b.to)}, 1, ${mark(p1)})")
            } else {
                out.add("# Which columns each comparison joins, and how high its bracket stands")
                // Column indices start at 0 here, while R counts from 1.
                out.add("from <- ${r.vector(story.brackets.map { (it.from + 1).toString() })}")
                out.add("to <- ${r.vector(story.brackets.map { (it.to + 1).toString() })}")
                out.add("height <- ${r.vector(story.brackets.map { it.level.toString() })}")
                // In a two-way figure the columns stand at `at`, not at their index.
                val cols = if (isTwoWay) "at[from[k]], at[to[k]]" else "from[k], to[k]"
                // `p` must hold one value per bracket, in the order of `from`, `to` and `height`.
                out.add("for (k in seq_along(p)) bracket(" + cols + ", height[k], ${mark("p[k]")})")
            }
        }

        /**
         * A legend beside the plot's top left corner when the key stands beside it,
         * otherwise in one row above the plot.
         */
        private fun legend(names: String, how: String) {
            // A key of lines starts at the plot's edge; any other key moves a little left.
            val legendLeft = r.number(round2(1 - (if (how.contains("lwd = $curveWidth")) 0.0 else 0.3) * page.style.textPt / 72 / plotWidthIn))
            val beside = story.isKeyBeside
            if (beside) {
                out.add(
                    "legend(\"topleft\", inset = c($legendLeft, " +
                        "${r.number(-round2(lineIn * 0.5 / plotHeightIn))}), bty = \"n\", xpd = NA, " +
                        "x.intersp = ${if (how.startsWith("fill")) "0.4" else "0.6"}, " +
                        "y.intersp = 1.1,\n" +
                        "       legend = $names,\n" +
                        "       $how)",
                )
            } else {
                // An inset of 1.01 from the bottom puts the row just above the plot, and `xpd =
                // NA` lets it be drawn outside the plot region.
                out.add(
                    "legend(\"bottomleft\", inset = c(0, 1.01), bty = \"n\", xpd = NA, horiz = TRUE, " +
                        "x.intersp = 0.7,\n" +
                        "       legend = $names,\n" +
                        "       $how)",
                )
            }
        }

        /** The key of the groups, drawn with the same points, fills or lines as the figure. */
        private fun key(what: String) {
            if (story.groups.isEmpty()) return
            // Names with several lines or italics are written out one by one; plain ones use `labels`.
            val richName = story.groups.any { '\n' in it.markup || Syntax.lines(it.markup).any { l -> l.any { run -> run.italic } } }
            val names = if (richName)
                "c(${story.groups.joinToString(", ") { keyLambda(it) }})"
            else "labels"
            val symbols = pch("seq_along(groups)", story.groups.size)
            when (what) {
                "points" -> legend(names,
                    "pch = $symbols, pt.bg = colors, ${ring("colors", "pt.lwd")}, " +
                        "pt.cex = $markerCex")
                "lines" -> legend(names,
                    "lwd = $curveWidth, lty = ${lty("seq_along(groups)")}, col = line_colors, " +
                        "seg.len = 1.5")
                "fill" -> legend(names, "fill = adjustcolor(colors, alpha.f = 0.45)")
                else -> legend(names,
                    "lwd = $curveWidth, lty = ${lty("seq_along(groups)")}, col = line_colors, " +
                        "pch = $symbols, pt.bg = colors, pt.cex = $markerCex, seg.len = 1.5")
            }
        }

        /** Cycles through four symbols; past the palette, each round of colours shifts the cycle by one. */
        private fun pch(index: String, count: Int, symbols: String = "c(21, 22, 24, 23)"): String =
            when {
                // Four groups or fewer each get their own symbol directly.
                count <= 4 -> "$symbols[$index]"
                count <= story.paletteSize -> "$symbols[($index - 1) %% 4 + 1]"
                else -> "$symbols[($index - 1 + ($index - 1) %/% ${story.paletteSize}) %% 4 + 1]"
            }

        /** The line's pattern: solid, unless several series share a gray palette. */
        private fun lty(index: String): String =
            if (story.isGray && several) "c(1, 2, 3, 4)[($index - 1) %% 4 + 1]" else "1"

        /** The notes in their corner, when the recipe shows notes and a test was run. */
        private fun notes() {
            // Notes are written only when the recipe shows them and a test was run.
            if (!recipe.style.showNotes || computed.test == null) return
            out.add("legend(\"${story.notesAt}\", legend = as.expression(notes), bty = \"n\", x.intersp = 0, $noteInset)")
        }

        /** The overall test in words, followed by its p value. */
        private fun overallNote() {
            // Without words for the test, no overall note is drawn.
            val words = story.testWords ?: return
            // A one-way test reads the first row of the ANOVA table; a log-rank test leaves it in
            // `p`.
            val p = when (computed.test) {
                is TestOutcome.OneWay -> "anova_table\$\"Pr(>F)\"[1]"
                is TestOutcome.LogRank -> "p"
                else -> "test\$p.value"
            }
            out.add(
                "legend(\"${story.notesAt}\", legend = as.expression(list(bquote(" +
                    "${r.text(words)} * .(${mark(p)})))), bty = \"n\", x.intersp = 0, $noteInset)",
            )
        }

        /** A scatter of the points, with the fitted lines when there are any. */
        private fun scatter() {
            frame(null)
            out.blank()
            val fit = computed.fits.isNotEmpty()
            eachSeries(several) { scatterLambda(fit, it) }
            // Hidden points give a line key, fits give points with lines, and otherwise the key
            // shows points alone.
            key(if (!recipe.style.showPoints) "lines" else if (fit) "both" else "points")
            notes()
        }

        /** The means of each series over time, with their error bars. */
        private fun timeCourse() {
            frame(null)
            out.blank()
            need("error_bar")
            eachSeriesOfMeans { timeCourseLambda(it) }
            key("both")
        }

        /** The half width of an error bar's cap in x units; on a log axis, a factor of [at]. */
        private fun cap(at: String): String {
            // Only figures with an x axis call this.
            val x = story.x!!
            val share = story.markerPt * 0.55 / 72 / plotWidthIn
            // The share of the plot width a cap should take. With markerPt 6 and a 3 in plot,
            // share is about 0.0153. On a log axis from 1 to 1000 that gives `1000^0.0153 - 1`,
            // about 0.111 times `at`. On a linear axis from 0 to 100 it gives about 1.53.
            return if (x.isLog) capTwo((x.max / x.min).pow(share) - 1) + " * " + at
            else capTwo(share * (x.max - x.min))
        }

        /** Runs [block] for each series, on the means of that series. */
        private fun eachSeriesOfMeans(block: (Code) -> Unit) {
            eachSeries(several) { eachSeriesOfMeansLambda(block, it) }
        }

        /** A dose-response figure, with its four-parameter fits and their IC50 or EC50 in the notes. */
        private fun doses() {
            val x = story.x!!
            // `zero_at` is assigned before the frame and before any zero dose in the data is moved
            // to it.
            if (story.hasZeroPlace) {
                out.add(
                    "zero_at <- ${r.number(BigDecimal(x.min / 5).round(MathContext(2)).toDouble())}".padEnd(60) +
                        "# a dose of zero has no place on a logarithmic axis; it stands left of the break",
                )
            }
            frame(null)
            out.blank()
            val fits = computed.fits.filterIsInstance<FitOutcome.FourPl>()
            if (story.hasZeroPlace) {
                out.add(
                    "data\$x[data\$x == 0] <- zero_at" +
                        (if (recipe.style.showPoints) "" else "\nat_x\$x[at_x\$x == 0] <- zero_at"),
                )
            }
            eachSeriesOfMeans { dosesLambda(fits, x, it) }
            key(if (fits.isEmpty()) "points" else "both")
            if (recipe.style.showNotes && fits.isNotEmpty()) {
                val data = recipe.data!!
                // A blank or missing dose unit adds nothing, not even a space.
                val unit = data.units["dose"]?.takeIf { it.isNotBlank() }?.let { " " + Syntax.plain(it) } ?: ""
                val symbol = if (half == "ic50") "IC[50]" else "EC[50]"
                val tail = if (unit.isEmpty()) "" else " * " + r.text(unit)
                if (several) {
                    out.add(
                        "notes <- lapply(which(lengths(fits) > 0), function(i) bquote(.(labels[i]) * \": \" * " +
                            "$symbol == .(signif(10^coef(fits[[i]])[[\"log_$half\"]], 3))$tail))",
                    )
                } else {
                    // The fit stores the log of the half dose, so 10^ gives the dose itself. A
                    // log_ic50 of -1.3 becomes 0.0501 after three significant digits.
                    out.add("notes <- list(bquote($symbol == .(signif(10^coef(fits[[1]])[[\"log_$half\"]], 3))$tail))")
                }
                out.add("legend(\"${story.notesAt}\", legend = as.expression(notes), bty = \"n\", x.intersp = 0, $noteInset)")
            }
        }
    }

}
