package com.bradania.bench.scripts

import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.FitOutcome
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.XyView
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs

class RScript(private val page: Page, private val r: RSyntax) {

    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val test: RecipeTest,
        private val computed: Computed,
        private val isDose: Boolean,
        private val level: String,
        private val percent: String,
        private val several: Boolean,
        private val said: String,
        private val half: String,
        private val halfName: String,
        private val lineWidth: String,
        private val lineIn: Double,
        private val i: String,
    ) {
        private fun Code.profile(fits: List<FitOutcome.FourPl>, bottom: Double?, top: Double?, hill: Double?) {
            comment(
                "Its ${Say.percent(test.confidence)} confidence interval, " +
                    "by profile likelihood: hold the $halfName at a value, let the others fit as well as " +
                    "they can, and take the values for which an F test finds the fit no worse. " +
                    "confint(fit) does the same from a few points of the profile. Its ends are the " +
                    "same to four digits or more, but off by up to 1% where the doses do not reach the " +
                    "end of the curve.",
            )
            // Residual sum of squares for a unit curve s, with any fixed bottom or top taken out.
            val residual = when {
                // With both ends fixed nothing is left to fit. Each free end enters linearly in s,
                // so lm solves it exactly for a given curve.
                bottom != null && top != null ->
                    "sum((d\$y - ${r.number(bottom)} - ${r.number(top - bottom)} * s)^2)"
                bottom != null -> "deviance(lm(d\$y - ${r.number(bottom)} ~ 0 + s))"
                // With the top fixed, y - top * s equals bottom * (1 - s), so only the bottom is
                // fitted.
                top != null -> "deviance(lm(d\$y - ${r.number(top)} * s ~ 0 + I(1 - s)))"
                else -> "deviance(lm(d\$y ~ s))"
            }
            add(
                """
                sum_of_squares <- function(log_$half) {
                  with_hill <- function(hill) {
                    s <- curve4(d${'$'}log_dose, 0, 1, hill, log_$half)
                    $residual
                  }
                """.trimIndent(),
            )
            // A free hill is searched between e^-3 and e^3 times its fitted value, about 0.05 to
            // 20 times.
            indented(
                if (hill != null) "with_hill(${r.number(hill)})"
                else "optimize(function(x) with_hill(estimate[\"hill\", 1] * exp(x)), c(-3, 3), tol = 1e-8)\$objective",
            )
            add("}")
            // This is negative while the F test finds the fit no worse and positive beyond that,
            // so its roots are the interval ends.
            add(
                "\n                worse <- function(log_$half) sum_of_squares(log_$half) / deviance(fit) - 1 - qf($level, 1, df.residual(fit)) / df.residual(fit)\n                ",
            )
            val notes = fits.map { it.result.eInterval }
            add(profileEnd(notes, fits, true))
            add(profileEnd(notes, fits, false))
        }

        private fun survivalNumbers() {
            val curves = computed.survival!!
            if (curves.timesMerged > 0) {
                out.comment(
                    "${curves.timesMerged} of the times differ from others only by rounding. " +
                        "survfit and survdiff take them as the same time, and so does " +
                        page.software.substringBeforeLast(' ') + ".",
                )
            }
            out.add(
                "fit <- survfit(Surv(time, event) ~ " + (if (several) "group" else "1") +
                    ", data = data, conf.type = \"log\", conf.int = $level)",
            )
            out.add(
                "\n                curves <- rbind(summary(fit)\$table)\n                cat(sprintf(\"${said}n = %.0f, events = %.0f, median survival %.6g ($percent CI %.6g to %.6g)\\n\", " +
                    (if (several) "labels, " else "") +
                    "curves[, \"records\"], curves[, \"events\"],\n                            curves[, \"median\"], curves[, grep(\"LCL\", colnames(curves))], curves[, grep(\"UCL\", colnames(curves))]), sep = \"\")\n                ",
            )
            if (computed.test is TestOutcome.LogRank) {
                out.blank()
                    .add(
                        "\n                    test <- survdiff(Surv(time, event) ~ group, data = data)\n                    df <- length(test\$n) - 1\n                    p <- pchisq(test\$chisq, df, lower.tail = FALSE)\n                    cat(sprintf(\"Log-rank test: chi-squared(%d) = %.6g, P = %.6g\\n\", as.integer(df), test\$chisq, p))\n                    ",
                    )
            }
        }

        /**
         * Marker size is scaled against 0.45 of the text size, e.g. 3.6 pt with 8 pt text gives
         * cex 1.
         */
        private fun cex(pt: Double): String = r.number(round2(pt / (0.45 * page.style.textPt)))

        private fun ring(color: String, width: String = "lwd"): String {
            val pt = page.style.markerEdgePt
            // Points are converted to pixels at 96 per 72, e.g. 0.75 pt gives lwd 1. With no edge
            // width set, a white halo is drawn instead, and a zero halo draws no ring.
            val lwd = round2((pt ?: page.style.markerHaloPt) * 96 / 72)
            if (pt == null) {
                return if (lwd == 0.0) "col = NA" else "col = \"white\", $width = ${r.number(lwd)}"
            }
            need("edge")
            // The width is left out when it matches the lwd already set by par.
            return "col = edge($color)" + (if (r.number(lwd) == lineWidth) "" else ", $width = ${r.number(lwd)}")
        }

        private fun round2(v: Double): Double = Math.round(v * 100) / 100.0

        private fun draw() {
            when (story.data) {
                is FigureData.Columns -> if (recipe.kind == FigureKind.BoxViolin) boxes() else columns()
                is FigureData.TwoFactors -> columns()
                is FigureData.Paired -> paired()
                is FigureData.Curves -> when {
                    isDose -> doses()
                    recipe.style.view == XyView.TimeCourse -> timeCourse()
                    else -> scatter()
                }
                is FigureData.Survival -> survival()
            }
            brackets()
            overallNote()
            if (page.isPanels) {
                val letter = story.letter
                if (!letter.isNullOrBlank()) {
                    out.add(
                        "text(grconvertX(0.01, \"nfc\", \"user\"), grconvertY(0.99, \"nfc\", \"user\"), ${r.label(letter)}" +
                            ", adj = c(0, 1), font = " + (if (page.style.panelLetters.bold) 2 else 1) +
                            ", cex = " + r.number(round2(page.style.panelLetters.sizePt / page.style.textPt)) +
                            ", xpd = NA)",
                    )
                }
            }
        }

        private fun frame(slots: Int?) {
            val m = story.margins
            // Extra room on top for the stacked comparison brackets.
            val bracketRoom = if (story.bracketLevels == 0) 0.0 else 0.06 + story.bracketLevels * 0.155
            val top = maxOf(m.top, bracketRoom + 0.02)
            val mai = listOf(m.bottom, m.left, top, m.right).map { Say.decimals(it, 2) }
            out.add(
                "par(mai = c(" + mai.joinToString(", ") + "), mgp = c(1.5, 0.4, 0), tcl = -0.3, las = 1, lwd = " +
                    lineWidth + ", cex = 1, xaxs = \"i\", yaxs = \"i\")",
            )
            val x = story.x
            val logs = (if (x?.isLog == true) "x" else "") + (if (story.y.isLog) "y" else "")
            val xlim = when {
                // Categories sit at 1..slots, so 3 slots give c(0.5, 3.5).
                x == null -> "c(0.5, " + (slots!! + 0.5) + ")"
                story.hasZeroPlace -> "c(zero_at / 1.5, ${r.number(x.max)})"
                else -> r.vector(listOf(r.number(x.min), r.number(x.max)))
            }
            out.add(
                "plot(NULL, xlim = $xlim, ylim = " +
                    r.vector(listOf(r.number(story.y.min), r.number(story.y.max))) +
                    (if (logs.isEmpty()) "" else ", log = \"$logs\"") +
                    ", axes = FALSE, xlab = \"\", ylab = \"\")",
            )
            axis(2, story.y)
            if (x != null) axis(1, x)
            if (story.hasZeroPlace) {
                // A broken x axis: zero stands apart from the log scale, joined by a "//" mark.
                out.add("axis(1, at = zero_at, labels = \"0\", lwd = 0, lwd.ticks = $lineWidth)")
                out.add(
                    "segments(c(zero_at / 1.5, ${r.number(x!!.min)}), ${r.number(story.y.min)}, " +
                        "c(zero_at * 1.5, ${r.number(x.max)}), xpd = NA)",
                )
                // The mark sits at the geometric mean of the gap ends, which is its midpoint on a
                // log axis.
                out.add("text(sqrt(zero_at * 1.5 * ${r.number(x.min)}), ${r.number(story.y.min)}, \"//\", xpd = NA)")
                // No box is drawn on a broken axis, so the y axis line is drawn here.
                out.add(
                    "segments(grconvertX(0, \"npc\", \"user\"), ${r.number(story.y.min)}, " +
                        "grconvertX(0, \"npc\", \"user\"), ${r.number(story.y.max)}, xpd = NA)",
                )
            } else {
                out.add("box(bty = \"l\")")
            }
            // The zero line is drawn only on a linear axis that spans zero.
            if (!story.y.isLog && story.y.min < 0.0 && story.y.max > 0.0) {
                out.add("abline(h = 0)")
            }
            story.y.title?.takeIf { Syntax.plain(it).isNotEmpty() }?.let {
                out.add(
                    "title(ylab = ${r.label(it)}, line = " +
                        r.number(round2(maxOf(1.5, m.left / lineIn - 1.2))) + ")",
                )
            }
            val xTitle = x?.title ?: if (x == null) Titles.x(recipe) else null
            xTitle?.takeIf { Syntax.plain(it).isNotEmpty() }?.let {
                out.add(
                    "title(xlab = ${r.label(it)}, line = " +
                        (if (x == null) r.number(round2(m.bottom / lineIn - 1.2)) else "1.5") + ")",
                )
            }
        }

        // Evenly spaced ticks on a linear axis are written as seq(); others as a plain vector.
        private fun ticks(axis: ScriptAxis): String {
            val v = axis.ticks.map { it.value }
            val steps = v.zipWithNext { a, b -> b - a }
            if (!axis.isLog && v.size > 3) {
                // Steps count as even only within a relative 1e-9 of the first. Repeated ticks
                // give a zero step, which never passes, so they fall back to a plain vector. Log
                // axes and three or fewer ticks always stay plain.
                if (steps.all { abs(it - steps[0]) < 1e-9 * abs(steps[0]) }) {
                    // The step is cut to 10 significant digits so float noise is not printed, e.g.
                    // 0.30000000000000004 is written as 0.3.
                    return "seq(${r.number(v.first())}, ${r.number(v.last())}, by = " +
                        r.number(BigDecimal(steps[0]).round(MathContext(10)).toDouble()) + ")"
                }
            }
            return r.numbers(v)
        }

        private fun axis(side: Int, axis: ScriptAxis) {
            val labels = if (axis.isPlain) {
                if (axis.isLog) ", labels = " + r.texts(axis.ticks.map { r.number(it.value) }) else ""
            } else if (axis.ticks.all { it.label == null }) {
                ", labels = " + r.texts(axis.ticks.map { it.text })
            } else {
                ", labels = expression(" + axis.ticks.joinToString(", ") { it.label ?: r.label(it.text) } + ")"
            }
            // lwd = 0 draws only ticks; the axis lines come from box() or segments().
            out.add("axis($side, at = ${ticks(axis)}$labels, lwd = 0, lwd.ticks = $lineWidth)")
            if (axis.minor.isNotEmpty()) {
                out.add(
                    "axis($side, at = ${r.numbers(axis.minor, 2)}, labels = FALSE, tcl = -0.18, lwd = 0, lwd.ticks = $lineWidth)",
                )
            }
        }
    }
}
