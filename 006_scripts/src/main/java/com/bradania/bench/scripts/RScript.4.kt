package com.bradania.bench.scripts

import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.Place
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.data.FigureData
import com.bradania.bench.records.Alternative
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.Spread
import com.bradania.bench.records.TTestVariant

class RScript(
    private val page: Page,
    private val r: RSyntax,
) {
    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val test: RecipeTest,
        private val reading: Reading,
        private val c: RecipeColumns,
        private val isWide: Boolean,
        private val computed: Computed,
        private val error: Spread,
        private val isTwoWay: Boolean,
        private val level: String,
        private val percent: String,
        private val alpha: String,
    ) {
        private fun survivalData(d: FigureData.Survival) {
            // Group names are written only when there are groups. Wide data passes no group
            // column.
            if (story.groups.isNotEmpty()) groupNames(if (isWide) null else c.group)
            colors()
            lineColors()
            out.blank()
            // In wide data each subject's outcome is read from its group's column. In long data it
            // is read from the event column.
            val subjects = d.groups.flatMap { g ->
                g.subjects.map { s ->
                    Triple(s, if (isWide) g.category!!.name else c.event!!, s.isEvent)
                }
            }
            // This keeps the distinct outcome texts of the subjects counted as events. Only those
            // texts mark an event in R.
            val events = subjects.filter { it.third }
                .map { reading.textAt(it.first.time.row, it.second) }.distinct()
            val time = number(raw(c.time!!))
            if (isWide) {
                // unlist reads the group columns one after another. This matches rep(groups, each
                // = nrow(raw)) and the time column repeated once per group.
                out.add("data <- data.frame(group = factor(rep(groups, each = nrow(raw)), levels = groups),\n                   time = rep($time, length(groups)), what = unlist(raw[groups]))")
            } else {
                val group = c.group?.let { "group = factor(${raw(it)}, levels = groups), " } ?: ""
                out.add("data <- data.frame($group" + "time = $time, what = ${raw(c.event!!)})")
            }
            // Rows missing the time or the outcome are dropped before the event flag is set.
            out.add("data <- data[!is.na(data\$time) & !is.na(data\$what), ]")
            out.add("data\$event <- data\$what %in% ${r.texts(events)}".padEnd(60) +
                "# the others are censored")
        }

        private fun numbers() {
            when (story.data) {
                is FigureData.Columns, is FigureData.Paired, is FigureData.TwoFactors -> {
                    // Two factors are summarised per cell, and one factor per group.
                    summary(if (isTwoWay) "cell" else "group", if (isTwoWay) "cell_labels" else "labels")
                    when (val t = computed.test) {
                        is TestOutcome.T -> tTest(t)
                        is TestOutcome.MannWhitney -> mannWhitney(t)
                        is TestOutcome.SignedRank -> signedRank(t)
                        is TestOutcome.OneWay -> oneWay(t)
                        is TestOutcome.WelchOneWay -> out.blank().add("""
                            test <- oneway.test(value ~ group, data = data)
                            cat(sprintf("Welch's one-way ANOVA: F(%.6g, %.6g) = %.6g, P = %.6g\n", test${'$'}parameter[1], test${'$'}parameter[2], test${'$'}statistic, test${'$'}p.value))
                            """)
                        is TestOutcome.Kruskal -> kruskal(t)
                        is TestOutcome.TwoWay -> twoWay(t)
                    }
                }
                is FigureData.Curves -> curveNumbers()
                is FigureData.Survival -> survivalNumbers()
            }
        }

        private fun summary(factor: String, labels: String) {
            if (recipe.kind == FigureKind.BoxViolin) {
                out.add("""
                    n <- as.vector(table(data${'$'}$factor))
                    quartiles <- sapply(split(data${'$'}value, data${'$'}$factor), quantile, c(0.25, 0.5, 0.75))   # R's usual ones, type 7
                    cat(sprintf("%s: n = %d, median %.6g, quartiles %.6g and %.6g\n", $labels, n, quartiles[2, ], quartiles[1, ], quartiles[3, ]), sep = "")
                    """)
                // Box and violin figures print the median and quartiles only, so the center and
                // error bars are skipped.
                return
            }
            val center = Say.center(recipe.summary.center)
            out.add("n <- as.vector(table(data${'$'}$factor))")
            out.add("center <- ${summaryBy(factor, center)}")
            val single = computed.cells.any { it.n < 2 }
            // The words and the arguments that the printed summary adds for the error bars.
            val (detail, detailValues) = when (error) {
                Spread.Sd, Spread.Sem -> {
                    out.add("error <- ${summaryBy(factor, "sd")}" + if (error == Spread.Sem) " / sqrt(n)" else "")
                    out.add("low <- center - error\nhigh <- center + error")
                    listOf(if (error == Spread.Sd) ", SD %.6g" else ", SEM %.6g", ", error")
                }
                Spread.Ci95 -> {
                    // When a cell has one value, qt would get 0 degrees of freedom. pmax keeps it
                    // at 1, and the NA standard deviation still leaves that cell's error NA.
                    out.add(("error <- qt(0.975, " + (if (single) "pmax(n - 1, 1)" else "n - 1") +
                        ") * ${summaryBy(factor, "sd")} / sqrt(n)").padEnd(60) +
                        "# half of the 95% confidence interval of the mean")
                    out.add("low <- center - error\nhigh <- center + error")
                    // The percent sign is doubled because R's sprintf reads this text as a format.
                    listOf(", 95%% CI %.6g to %.6g", ", low, high")
                }
                Spread.Iqr, Spread.Range -> {
                    val (l, h) = if (error == Spread.Iqr) "quantile, 0.25" to "quantile, 0.75"
                                 else "min" to "max"
                    out.add("low <- ${summaryBy(factor, l)}\nhigh <- ${summaryBy(factor, h)}")
                    // With one value the quantiles, or min and max, equal that value, which would
                    // print as a spread of zero.
                    if (single) out.add(
                        "low[n < 2] <- high[n < 2] <- NA".padEnd(60) + "# one value has no spread")
                    listOf(if (error == Spread.Iqr) ", quartiles %.6g and %.6g" else ", range %.6g to %.6g",
                        ", low, high")
                }
                Spread.None -> listOf("", "")
            }
            // sprintf runs over all groups at once, giving one line per group or cell.
            out.add("""cat(sprintf("%s: n = %d, $center %.6g${detail}\n", """ +
                "$labels, n, center$detailValues), sep = \"\")")
        }

        /** R's name for the alternative; reversed when the samples go to R in the other order. */
        private fun alternative(reversed: Boolean): String = when (test.alternative) {
            Alternative.TwoSided -> "two.sided"
            Alternative.Less -> if (reversed) "greater" else "less"
            Alternative.Greater -> if (reversed) "less" else "greater"
        }

        /** Says which way a one-sided test looks. */
        private fun oneSidedNote() {
            // Two-sided tests get no note.
            if (test.alternative != Alternative.TwoSided) out.comment("One-sided: the values of the " +
                "first ${if (recipe.kind == FigureKind.Paired) "condition" else "group"} are the " +
                "${if (test.alternative == Alternative.Less) "smaller" else "larger"} ones.")
        }

        private fun tTest(t: TestOutcome.T) {
            out.blank()
            val paired = recipe.kind == FigureKind.Paired
            val kind = when {
                paired -> "Paired t-test"
                test.variant == TTestVariant.Student -> "Student's t-test"
                else -> "Welch's t-test"
            }
            oneSidedNote()
            if (paired) {
                completePairs()
            } else {
                out.add("first <- data\$value[data\$group == groups[1]]\n" +
                    "second <- data\$value[data\$group == groups[2]]")
            }
            // t.test gets the second sample first, so the difference is second minus first.
            val equal = if (paired) "paired = TRUE" else "var.equal = ${r.flag(test.variant == TTestVariant.Student)}"
            // The second sample is R's x here, so "first smaller" becomes "second greater" and the
            // alternative has to be flipped.
            out.add("test <- t.test(second, first, $equal, alternative = \"${alternative(reversed = true)}\", conf.level = ${level})")
            out.add("""
                cat(sprintf("$kind: t(%.6g) = %.6g, P = %.6g\n", test${'$'}parameter, test${'$'}statistic, test${'$'}p.value))
                cat(sprintf("%s - %s: difference %.6g ($percent CI %.6g to %.6g)\n", labels[2], labels[1],
                            ${if (paired) "mean(second - first)" else "mean(second) - mean(first)"}, test${'$'}conf.int[1], test${'$'}conf.int[2]))
                """)
        }

        private fun completePairs() {
            val subjects = computed.subjects!!
            // The complete-pairs filter is written only when some subjects lack a value.
            val dropped = subjects.drawn - subjects.complete
            if (dropped > 0) out.add(
                "complete <- pairs[rowSums(is.na(pairs)) == 0, , drop = FALSE]" +
                    "   # the test needs both values of a subject")
            // The tests below read first and second from whichever matrix was written.
            val pairs = if (dropped > 0) "complete" else "pairs"
            out.add("first <- $pairs[, 1]\nsecond <- $pairs[, 2]")
        }

        private fun mannWhitney(t: TestOutcome.MannWhitney) {
            out.blank()
            oneSidedNote()
            out.add("first <- data\$value[data\$group == groups[1]]\n" +
                "second <- data\$value[data\$group == groups[2]]")
            when (t.result.method) {
                "exact_conditional" -> {
                    need("rank_sum_test")
                    // The first group goes in as R's x, so the alternative keeps its direction.
                    out.add("test <- rank_sum_test(first, second, \"${alternative(reversed = false)}\")")
                }
                "exact" -> out.add("test <- wilcox.test(first, second, " +
                    "alternative = \"${alternative(reversed = false)}\")   # exact")
                else -> out.add("test <- wilcox.test(first, second, " +
                    "alternative = \"${alternative(reversed = false)}\", exact = FALSE)" +
                    "   # the normal approximation, with the continuity correction")
            }
            out.add("cat(sprintf(\"Mann-Whitney test: U = %.6g for %s, P = %.6g\\n\", test\$statistic, labels[1], test\$p.value))")
        }

        private fun signedRank(t: TestOutcome.SignedRank) {
            out.blank()
            oneSidedNote()
            completePairs()
            when (t.result.method) {
                "exact_conditional" -> {
                    need("signed_rank_test")
                    // The differences go in as first minus second, so the alternative keeps its
                    // direction.
                    out.add("test <- signed_rank_test(first - second, \"${alternative(reversed = false)}\")")
                }
                "exact" -> out.add("test <- wilcox.test(first, second, paired = TRUE, " +
                    "alternative = \"${alternative(reversed = false)}\")   # exact")
                else -> out.add("test <- wilcox.test(first, second, paired = TRUE, " +
                    "alternative = \"${alternative(reversed = false)}\", exact = FALSE)" +
                    "   # the normal approximation, with the continuity correction")
            }
            out.add("cat(sprintf(\"Wilcoxon signed-rank test: V = %.6g, P = %.6g\\n\", test\$statistic, test\$p.value))")
        }

        private fun oneWay(t: TestOutcome.OneWay) {
            out.blank().add(
                """
                fit <- aov(value ~ group, data = data)
                anova_table <- anova(fit)
                cat(sprintf("One-way ANOVA: F(%d, %d) = %.6g, P = %.6g\n", anova_table${'$'}Df[1], anova_table${'$'}Df[2], anova_table${'$'}"F value"[1],
                            anova_table${'$'}"Pr(>F)"[1]))
                """)
            t.comparisons?.let { comparisons(it) }
        }

        private fun comparisons(c: Comparisons) {
            val labels = if (isTwoWay) "cell_labels" else "labels"
            val factor = if (isTwoWay) "cell" else "group"
            out.blank().comment(Say.comparisons(c) + ".")
            // Only the one-factor Tukey uses TukeyHSD. Every other case builds its differences
            // from the residual mean square of fit.
            if (!isTwoWay && c.method.startsWith("tukey")) {
                val df = c.df!!
                tukeyPrecision(df)
                out.add("""
                    tukey <- TukeyHSD(fit, conf.level = $level)${'$'}group
                    pairs <- t(combn(length(groups), 2))[, 2:1, drop = FALSE]   # each a group and the one it is compared with, as TukeyHSD has them
                    difference <- tukey[, "diff"]
                    low_end <- tukey[, "lwr"]
                    high_end <- tukey[, "upr"]
                    p <- tukey[, "p adj"]
                    """)
            } else {
                pairs(c, if (isTwoWay) "cells" else "groups")
                out.add("""
                    means <- tapply(data${'$'}value, data${'$'}$factor, mean)
                    df <- df.residual(fit)
                    mean_square <- deviance(fit) / df           # what the ANOVA leaves unexplained, from all the data
                    difference <- means[pairs[, 1]] - means[pairs[, 2]]
                    se <- sqrt(mean_square * (1 / n[pairs[, 1]] + 1 / n[pairs[, 2]]))
                    t <- abs(difference) / se
                    """)
                when (val method = c.method) {
                    "bonferroni", "sidak" ->
                        if (method == "sidak") out.add(
                            ("p <- -expm1(${c.family} * log1p(-2 * pt(-t, df)))").padEnd(60) +
                                "# 1 - (1 - P)^${c.family}, also right for very small P\n" +
                            "margin <- qt(1 - (1 - $level^(1 / ${c.family}))" +
                                " / 2, df) * se") else out.add(
                            "p <- pmin(1, ${c.family} * 2 * pt(-t, df))\n" +
                            "margin <- qt(1 - ($alpha) / ${c.family} / 2, df) * se")
                    "dunnett" -> dunnett(c)
                    else -> {
                        val df = c.df!!
                        tukeyPrecision(df)
                        // This is how many means the family holds. For example, 3 groups in 2
                        // conditions give 6 for all cells, 3 within each condition, and 2
                        // otherwise.
                        val means = when (c.compared) {
                            Comparisons.Compared.AllCells ->
                                story.groups.size * story.conditions.size
                            Comparisons.Compared.WithinEachCondition -> story.groups.size
                            else -> story.conditions.size
                        }
                        // The studentized range statistic is t times sqrt(2), since se already
                        // holds both 1/n terms. qtukey is divided back by sqrt(2) below so that
                        // the margin is on the scale of the difference.
                        out.add(("p <- ptukey(t * sqrt(2), $means, df, lower.tail = FALSE)")
                            .padEnd(60) + "# $means means in a family")
                        out.add("margin <- qtukey($level, $means, df)" +
                            " / sqrt(2) * se")
                    }
                }
                out.add("low_end <- difference - margin\nhigh_end <- difference + margin")
            }
            out.add("""
                cat(sprintf("%s - %s: difference %.6g ($percent CI %.6g to %.6g), P = %.6g\n", $labels[pairs[, 1]], $labels[pairs[, 2]],
                            difference, low_end, high_end, p), sep = "")
                """)
        }

        /** Notes how far R's ptukey and qtukey may be off for these degrees of freedom. */
        private fun tukeyPrecision(df: Int) {
            val error = when {
                // The wording changes at 2 and at 5 degrees of freedom.
                df <= 2 -> "up to 0.0005"
                df <= 5 -> "about 0.00001"
                else -> "less than 0.000001"
            }
            out.comment("R's ptukey and qtukey are approximations; " +
                "${page.software.substringBeforeLast(' ')} integrates more finely. With " +
                "$df degrees of freedom P differs by $error and the interval by at most " +
                "0.01% of its width.")
        }

        /** The 1-based number of a place's cell, or of its group when there is one factor. */
        private fun cellOf(p: Place): Int = if (isTwoWay) {
            // Cells count conditions in the outer loop and groups in the inner one. For example,
            // with 3 groups, condition index 1 and group index 2 give 1 * 3 + 2 + 1 = 6.
            story.conditionIndex(p.condition) * story.groups.size + story.groupIndex(p.group) + 1
        } else story.groupIndex(p.group) + 1

        /** Writes the compared pairs as the numbers of their cells or groups. */
        private fun pairs(c: Comparisons, what: String) {
            val lines = c.lines.map { "c(${cellOf(it.of)}, ${cellOf(it.against)})" }
            // The vector's "c(" becomes "rbind(".
            val vector = "rbind(" + r.vector(lines, 14)
                .removePrefix("c(").let { if (it.startsWith("\n")) it else it }
            val note = "each a ${if (what == "cells") "cell" else "group"} and the one it is compared with, " +
                "by their number in `${if (what == "cells") "cell_labels" else "groups"}`"
            val line = "pairs <- $vector"
            // The note goes on its own line when the code wraps or would run past 70 characters.
            out.add(if ("\n" in line || line.length > 70) "# $note\n$line"
                    else line + "   # $note")
        }

    }

}
