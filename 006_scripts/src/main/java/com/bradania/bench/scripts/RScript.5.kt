package com.bradania.bench.scripts

import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.FitOutcome
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.Spread
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.XyView
import java.util.Locale

class RScript(private val r: RSyntax) {

    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val test: RecipeTest,
        private val c: RecipeColumns,
        private val computed: Computed,
        private val error: Spread,
        private val isDose: Boolean,
        private val alpha: String,
        private val several: Boolean,
        private val half: String,
        private val i: String,
    ) {

        // One family of comparisons against the control, or several families of equal size.
        private fun dunnett(c: Comparisons) {
            need("p_dunnett")
            if (c.family == c.lines.size) {
                out.add("\n                    share <- sqrt(n[pairs[, 1]] / (n[pairs[, 1]] + n[pairs[, 2]]))\n                    p <- sapply(t, p_dunnett, share = share, df = df)\n                    margin <- q_dunnett(" +
                        alpha + ", share, df) * se\n                    ")
            } else {
                // The comparisons are split into consecutive families of c.family rows each. With
                // 6 comparisons and families of 3, rows 1 to 3 and rows 4 to 6 each get their own
                // Dunnett correction. The row count has to be a multiple of c.family.
                out.add("\n                    p <- margin <- numeric(nrow(pairs))\n                    for (family in split(seq_len(nrow(pairs)), rep(seq_len(nrow(pairs) / " +
                        c.family + "), each = " + c.family +
                        "))) {\n                      share <- sqrt(n[pairs[family, 1]] / (n[pairs[family, 1]] + n[pairs[family, 2]]))\n                      p[family] <- sapply(t[family], p_dunnett, share = share, df = df)\n                      margin[family] <- q_dunnett(" +
                        alpha + ", share, df) * se[family]\n                    }\n                    ")
            }
        }

        private fun kruskal(t: TestOutcome.Kruskal) {
            out.blank()
                .add("\n                test <- kruskal.test(value ~ group, data = data)\n                cat(sprintf(\"Kruskal-Wallis test: H(%d) = %.6g, P = %.6g\\n\", test\$parameter, test\$statistic, test\$p.value))\n                ")
            // Without comparisons, only the omnibus test is written.
            val c = t.comparisons ?: return
            out.blank().comment(Say.comparisons(c) + ": from the ranks among all the values.")
            if (c.adjustment == "holm") {
                out.comment("These are Holm's adjusted P values, as p.adjust gives them. The package dunn.test prints each step's number instead and marks with a star what is rejected, so its number can be smaller for a comparison that it does not reject.")
            }
            pairs(c, "groups")
            // Any other adjustment name leaves the P values as they are. For Sidak with p = 0.01
            // and 3 comparisons, the result is about 0.0297.
            val adjusted = when (c.adjustment) {
                "holm", "bonferroni" -> "p.adjust(p, \"" + c.adjustment + "\")"
                "sidak" -> "-expm1(" + c.family + " * log1p(-p))   # 1 - (1 - p)^" + c.family + ", also right for very small p"
                else -> "p"
            }
            // Dunn's test: mean ranks over all the values, with the correction for ties
            out.add("\n                ranks <- rank(data\$value)\n                mean_rank <- tapply(ranks, data\$group, mean)\n                total <- length(ranks)\n                ties <- table(data\$value)\n                variance <- total * (total + 1) / 12 - sum(ties^3 - ties) / (12 * (total - 1))\n                z <- (mean_rank[pairs[, 1]] - mean_rank[pairs[, 2]]) / sqrt(variance * (1 / n[pairs[, 1]] + 1 / n[pairs[, 2]]))\n                p <- 2 * pnorm(-abs(z))\n                adjusted <- " +
                    adjusted +
                    "\n                cat(sprintf(\"%s - %s: z = %.6g, P = %.6g (before the correction %.6g)\\n\", labels[pairs[, 1]], labels[pairs[, 2]], z, adjusted, p), sep = \"\")\n                p <- adjusted\n                ")
        }

        private fun twoWay(t: TestOutcome.TwoWay) {
            val full = t.result.interaction != null
            val type = t.result.method
            val roman = type.removePrefix("type_").uppercase(Locale.ROOT)
            out.blank().comment("Two-way ANOVA " + (if (full) "with the interaction" else "without an interaction") +
                    ", type " + roman + " sums of squares" +
                    (if (type == "type_iii") " (they need sum-to-zero contrasts, not R's usual ones)" else "") + ".")
            val effects = r.texts(listOfNotNull(
                factorName(c.group, "group"),
                factorName(c.condition, "condition"),
                if (full) "interaction" else null,
            ))
            out.add("effects <- " + effects)
            val formula = if (full) "value ~ group * condition" else "value ~ group + condition"
            if (type == "type_i") {
                // The rows of the sequential table are kept only as far as there are effects,
                // which leaves out the Residuals row.
                out.add("\n                    fit <- lm(" + formula +
                        ", data = data)\n                    effects_table <- anova(fit)[seq_along(effects), ]\n                    ss <- effects_table\$\"Sum Sq\"\n                    ")
            } else if (type != "type_iii" && full) {
                out.add("\n                    fit <- lm(value ~ group * condition, data = data)\n                    main <- lm(value ~ group + condition, data = data)\n                    # Each main effect given the other, then the interaction\n                    effects_table <- rbind(drop1(main, . ~ .)[-1, c(\"Df\", \"Sum of Sq\")], anova(main, fit)[2, c(\"Df\", \"Sum of Sq\")])\n                    ss <- effects_table\$\"Sum of Sq\"\n                    ")
            } else {
                out.add("\n                    fit <- lm(" + formula + ", data = data" +
                        (if (type == "type_iii") ", contrasts = list(group = \"contr.sum\", condition = \"contr.sum\")" else "") +
                        ")\n                    effects_table <- drop1(fit, . ~ .)[-1, ]\n                    ss <- effects_table\$\"Sum of Sq\"\n                    ")
            }
            // Every effect is tested against the full model's residual mean square, including type
            // II main effects whose sums of squares come from the additive model.
            out.add("\n                df_effect <- effects_table\$Df\n                f <- ss / df_effect / (deviance(fit) / df.residual(fit))\n                cat(sprintf(\"%s: F(%d, %d) = %.6g, P = %.6g\\n\", effects, as.integer(df_effect), df.residual(fit), f,\n                            pf(f, df_effect, df.residual(fit), lower.tail = FALSE)), sep = \"\")\n                ")
            t.comparisons?.let { comparisons(it) }
        }

        // The column's name on one line, or the given name when there is none.
        private fun factorName(column: String?, otherwise: String): String =
            column?.let { Syntax.oneLine(it) }?.ifEmpty { null } ?: otherwise

        // Runs the block once on all the data, or once per group inside an R loop.
        private fun eachSeries(several: Boolean, block: Code.() -> Unit) {
            // A single series runs the block on all the data with no loop and no indent, and it
            // uses index 1 instead of i.
            if (!several) {
                out.add("d <- data")
                out.indented(Code(r).apply(block), "")
                return
            }
            out.add("for (i in seq_along(groups)) {")
            out.add("  d <- data[data\$group == groups[i], ]")
            out.indented(Code(r).apply(block))
            out.add("}")
        }

        private fun curveNumbers() {
            // The summaries at each x are written for dose and time-course views even when there
            // is no fit or test.
            if (isDose || recipe.style.view == XyView.TimeCourse) byX()
            if (computed.fits.isEmpty() && computed.test == null) return
            // Dose curves get no correlation notes, only the curve fits.
            if (isDose) {
                doseNumbers()
                return
            }

            out.blank()
            if (computed.test != null) out.add("notes <- list()")
            val line = computed.fits.isNotEmpty()
            if (line) out.add("fits <- list()")
            val index = if (several) "i" else "1"
            eachSeries(several) {
                if (computed.test != null) {
                    add("test <- cor.test(d\$x, d\$y)")
                    add(note(index, "r", "test\$estimate", "test\$p.value"))
                }
                if (line) {
                    add("fit <- lm(y ~ x, data = d)")
                    add("fits[[" + index + "]] <- list(intercept = coef(fit)[[1]], slope = coef(fit)[[2]])")
                }
            }
        }

        private fun mark(p: String): String =
            if (test.show == TestMark.Stars) {
                need("stars")
                "stars(" + p + ")"
            } else {
                need("p_label")
                "p_label(" + p + ")"
            }

        private fun note(index: String, symbol: String, value: String, p: String): String {
            // A perfect correlation has no t, so it gets no P either
            val perfect = (computed.test as? TestOutcome.Pearson)?.series?.any { it.result.t == null } == true
            val name = if (several) ".(labels[i]) * \": \" * " else ""
            val letter = if (symbol == "r") "italic(r)" else symbol
            need("r_label")
            return if (test.show != TestMark.None && !perfect)
                "notes[[" + index + "]] <- bquote(" + name + letter + " == .(r_label(" + value +
                        ")) * \", \" * .(" + mark(p) + "))"
            else
                "notes[[" + index + "]] <- bquote(" + name + letter + " == .(r_label(" + value + ")))"
        }

        private fun byX() {
            val center = Say.center(recipe.summary.center)
            val by = if (several) "data[c(\"x\", \"group\")]" else "data[\"x\"]"
            // Every column is aggregated with the same keys as at_x, so its rows line up with at_x
            // row for row. Passing "quantile, 0.25" as f hands 0.25 to quantile through aggregate.
            fun at(f: String): String = "aggregate(data[\"y\"], " + by + ", " + f + ")\$y"
            out.add("# At each " + (if (isDose) "dose" else "x") + (if (several) " of each group" else ""))
            out.add("at_x <- aggregate(data[\"y\"], " + by + ", length)")
            out.add("names(at_x)[names(at_x) == \"y\"] <- \"n\"")
            out.add("at_x\$center <- " + at(center))
            when (error) {
                Spread.Sd -> out.add("error <- " + at("sd") +
                        "\nat_x\$low <- at_x\$center - error\nat_x\$high <- at_x\$center + error")
                Spread.Sem -> out.add("error <- " + at("sd") +
                        " / sqrt(at_x\$n)\nat_x\$low <- at_x\$center - error\nat_x\$high <- at_x\$center + error")
                // pmax keeps the degrees of freedom at 1 or more when n is 1. With n = 4,
                // qt(0.975, 3) is about 3.18.
                Spread.Ci95 -> out.add("error <- qt(0.975, pmax(at_x\$n - 1, 1)) * " + at("sd") +
                        " / sqrt(at_x\$n)\nat_x\$low <- at_x\$center - error\nat_x\$high <- at_x\$center + error")
                Spread.Iqr -> out.add("at_x\$low <- " + at("quantile, 0.25") + "\nat_x\$high <- " + at("quantile, 0.75"))
                Spread.Range -> out.add("at_x\$low <- " + at("min") + "\nat_x\$high <- " + at("max"))
                Spread.None -> out.add("at_x\$low <- at_x\$high <- NA")
            }
            // Only IQR and range need this step: sd of a single value is already NA in R, so SD,
            // SEM and CI bounds come out NA by themselves.
            if (computed.cells.any { it.n < 2 }) {
                if (listOf(Spread.Iqr, Spread.Range).contains(error)) {
                    out.add("at_x[at_x\$n < 2, c(\"low\", \"high\")] <- NA".padEnd(60) + "# one value has no spread")
                }
            }
            if (several) out.add("at_x\$label <- labels[at_x\$group]")
            out.add("cat(sprintf(\"" + (if (several) "%s, " else "") + "x = %.6g: n = %d, " + center + " %.6g" +
                    (if (error == Spread.None) "" else " (%.6g to %.6g)") + "\\n\", " +
                    (if (several) "at_x\$label, " else "") +
                    "at_x\$x, at_x\$n, at_x\$center" + (if (error == Spread.None) "" else ", at_x\$low, at_x\$high") +
                    "), sep = \"\")")
        }

        private fun doseNumbers() {
            val fits = computed.fits.filterIsInstance<FitOutcome.FourPl>()
            if (fits.isEmpty()) return
            need("curve4")

            // Held values are read from the first fit and are then used for every series.
            val e = fits[0].result.fixed
            val bottom = e.bottom
            val top = e.top
            val hill = e.hillSlope
            out.blank()
            val held = listOf(
                if (top != null) "Top held at " + r.number(top) else null,
                if (bottom != null) "Bottom held at " + r.number(bottom) else null,
                if (hill != null) "the Hill slope held at " + r.number(hill) else null,
            ).filterNotNull()
            out.comment("The four-parameter logistic curve by least squares" +
                    (if (held.isEmpty()) "" else ", with " + held.joinToString(" and ")) +
                    ". Where the search starts does not change where it ends.")
            // One fit per group, in the order of the groups; a group without a fit gets null
            val bySeries = if (several) story.groups.map { g -> fits.firstOrNull { it.series == g.name } }
            else listOf(fits[0])
            if (several) out.add("starts <- list(" + bySeries.joinToString(",\n               ") {
                if (it == null) "NULL" else
                    "list(bottom = " + (if (bottom == null) "min(y)" else r.number(bottom)) + ", " +
                            "top = " + (if (top == null) "max(y)" else r.number(top)) + ", " +
                            "hill = " + (hill?.let { r.number(it) } ?: "(max(x) - min(x)) / 10") + ")"
            } + ")")
            out.add("fits <- list()")
            val index = if (several) "i" else "1"
            // A held parameter goes into the call as its number, a free one by its name
            val bottomArg = bottom?.let(r::number) ?: "bottom"
            val topArg = top?.let(r::number) ?: "top"
            val hillArg = hill?.let(r::number) ?: "hill"
            // The midpoint is fitted on the log10 scale as log_ followed by half, which is why its
            // start is the median of log10(x).
            val call = "curve4(log_dose, " + bottomArg + ", " + topArg + ", " + hillArg + ", log_" + half + ")"
            eachSeries(several) {
                // Only the free parameters get start values, because a held one appears in the
                // formula as a number.
                val start = if (several) "starts[[i]]"
                else "list(" + listOfNotNull(
                    if (bottom == null) "bottom = min(d\$y)" else null,
                    if (top == null) "top = max(d\$y)" else null,
                    if (hill == null) "hill = 1" else null,
                    "log_" + half + " = median(log10(d\$x))",
                ).joinToString(", ") + ")"
                // log10 needs positive doses, because a dose of 0 gives -Inf.
                add("log_dose <- log10(d\$x)")
                add("fits[[" + index + "]] <- nls(y ~ " + call + ", data = d, start = " + start + ")")
            }
        }
    }
}
