package com.bradania.bench.scripts

import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.Place
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.records.Alternative
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.TTestVariant
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.XyView
import java.util.LinkedHashSet

class PythonScript {

    private val py: PythonSyntax
    /**
     * Insertion order is kept and a repeated import is written once, for example the `ols` import
     * added by both `twoWay` and `curveNumbers`.
     */
    private val imports: LinkedHashSet<String>

    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val test: RecipeTest,
        private val c: RecipeColumns,
        private val computed: Computed,
        private val isTwoWay: Boolean,
        private val isDose: Boolean,
        private val level: String,
        private val percent: String,
        private val several: Boolean,
        private val said: String,
        private val d: String,
        private val means: String,
    ) {

        private fun tTest(t: TestOutcome.T) {
            statistics(); out.blank()
            val isPaired = recipe.kind == FigureKind.Paired
            val name = if (isPaired) "Paired t-test"
                       else if (test.variant == TTestVariant.Student) "Student's t-test" else "Welch's t-test"
            oneSidedNote()
            if (isPaired) completePairs() else out.add("first, second = values")
            // scipy's default is two-sided, so no argument is written for it.
            val side = if (test.alternative == Alternative.TwoSided) "" else ", alternative=\"${alternative(true)}\""
            // Arguments go as (second, first) so the statistic and interval refer to second -
            // first, as printed.
            out.add(
                if (isPaired) "test = stats.ttest_rel(second, first$side)"
                else "test = stats.ttest_ind(second, first, equal_var=${py.flag(test.variant == TTestVariant.Student)}$side)",
            )
            out.add("""
                ci = test.confidence_interval($level)
                print(f"$name: t({test.df:.6g}) = {test.statistic:.6g}, P = {test.pvalue:.6g}")
                print(f"{labels[1]} - {labels[0]}: difference {${if (isPaired) "np.mean(second - first)" else "second.mean() - first.mean()"}:.6g} ($percent CI {ci.low:.6g} to {ci.high:.6g})")
                """)
        }

        // `subjects` must be set for paired data or `!!` throws. `dropna` is written only when
        // some drawn subjects lack a value.
        private fun completePairs() {
            computed.subjects!!.let {
                val incomplete = it.drawn - it.complete
                out.add(
                    "first, second = pairs${if (incomplete > 0) ".dropna()" else ""}.to_numpy().T"
                            + if (incomplete > 0) "   # the test needs both values of a subject" else "",
                )
            }
        }

        private fun mannWhitney(t: TestOutcome.MannWhitney) {
            out.blank(); oneSidedNote(); out.add("first, second = values")
            when (t.result.method) {
                "exact_conditional" -> { need("rank_sum_test"); out.add("u, p = rank_sum_test(first, second, \"${alternative(false)}\")") }
                "exact" -> { statistics(); out.add("u, p = stats.mannwhitneyu(first, second, alternative=\"${alternative(false)}\", method=\"exact\")") }
                else -> {
                    statistics(); out.add("# The normal approximation, with the continuity correction")
                    out.add("u, p = stats.mannwhitneyu(first, second, alternative=\"${alternative(false)}\", method=\"asymptotic\")")
                }
            }
            // scipy returns U for the first sample, hence `labels[0]`.
            out.add("print(f\"Mann-Whitney test: U = {u:.6g} for {labels[0]}, P = {p:.6g}\")")
        }

        private fun signedRank(t: TestOutcome.SignedRank) {
            out.blank(); oneSidedNote(); completePairs()
            if (t.result.method == "exact_conditional") {
                need("signed_rank_test"); out.add("v, p = signed_rank_test(first - second, \"${alternative(false)}\")")
            } else {
                statistics(); out.add("difference = first - second")
                // Zero differences are dropped before ranking, so V ranks only nonzero
                // differences.
                if (t.result.zeros > 0) out.add("difference = difference[difference != 0]")
                out.add("v = stats.rankdata(abs(difference))[difference > 0].sum()")
                if (t.result.method != "exact") out.add("# The normal approximation, with the continuity correction")
                out.add(
                    "p = stats.wilcoxon(difference, alternative=\"${alternative(false)}\", " +
                        (if (t.result.method == "exact") "method=\"exact\"" else "method=\"asymptotic\", correction=True") + ").pvalue",
                )
            }
            out.add("print(f\"Wilcoxon signed-rank test: V = {v:.6g}, P = {p:.6g}\")")
        }

        private fun oneWay(t: TestOutcome.OneWay) {
            statistics(); out.blank().add("""
                test = stats.f_oneway(*values)
                df = n.sum() - len(groups)
                print(f"One-way ANOVA: F({len(groups) - 1}, {df}) = {test.statistic:.6g}, P = {test.pvalue:.6g}")
                """)
            t.comparisons?.let { comparisons(it) }
        }

        private fun comparisons(c: Comparisons) {
            statistics()
            val labels = if (isTwoWay) "cell_labels" else "labels"
            out.blank().comment("${Say.comparisons(c)}.")
            pairs(c, if (isTwoWay) "cells" else "groups")
            // scipy's `tukey_hsd` is used only for one factor. Two-way Tukey goes through the
            // studentized range with the model's residual mean square.
            if (!isTwoWay && c.method.startsWith("tukey")) {
                out.add("""
                    tukey = stats.tukey_hsd(*values)
                    ci = tukey.confidence_interval($level)
                    difference, p, low_end, high_end = (table[i, j] for table in (tukey.statistic, tukey.pvalue, ci.low, ci.high))
                    """)
            } else {
                out.add("means = np.array([v.mean() for v in values])")
                out.add("# What the ANOVA leaves unexplained, from all the data")
                // The one-way branch divides by `df`, which the ANOVA step writes earlier in the
                // script as n.sum() - len(groups).
                out.add("mean_square = " + (if (isTwoWay) "fit.mse_resid" else "sum(((v - v.mean()) ** 2).sum() for v in values) / df"))
                out.add("difference = means[i] - means[j]\nse = np.sqrt(mean_square * (1 / n[i] + 1 / n[j]))\nt = abs(difference) / se")
                val k = c.family
                when (c.method) {
                    "sidak" -> out.add(
                        ("p = -np.expm1($k * np.log1p(-2 * stats.t.sf(t, df)))").padEnd(58) +
                            "  # 1 - (1 - P)^$k, also right for very small P\n" +
                            "margin = stats.t.isf((1 - $level ** (1 / $k)) / 2, df) * se",
                    )
                    "bonferroni" -> out.add(
                        "p = np.minimum(1, $k * 2 * stats.t.sf(t, df))\n" +
                            "margin = stats.t.isf((1 - $level) / $k / 2, df) * se",
                    )
                    "dunnett" -> dunnett(c)
                    else -> {
                        // Number of means in one family. With 3 groups and 2 conditions, AllCells
                        // gives 6.
                        val m = if (c.compared == Comparisons.Compared.AllCells) story.groups.size * story.conditions.size
                                else if (c.compared == Comparisons.Compared.WithinEachCondition) story.groups.size else story.conditions.size
                        // For unequal sizes, q = |difference| / sqrt(MS / 2 * (1/n_i + 1/n_j)),
                        // which is t * sqrt(2).
                        out.add(("p = stats.studentized_range.sf(t * np.sqrt(2), $m, df)").padEnd(58) + "  # $m means in a family")
                        out.add("margin = stats.studentized_range.ppf($level, $m, df) / np.sqrt(2) * se")
                    }
                }
                out.add("low_end, high_end = difference - margin, difference + margin")
            }
            out.add("""
                for k in range(len(p)):
                    print(f"{$labels[i[k]]} - {$labels[j[k]]}: difference {difference[k]:.6g} "
                          f"($percent CI {low_end[k]:.6g} to {high_end[k]:.6g}), P = {p[k]:.6g}")
                """)
        }

        // Cells are numbered condition first. With 3 groups, condition 1 and group 2 give 1 * 3 +
        // 2 = 5. This must match the order of `cell_labels` in the script.
        private fun cellOf(p: Place): Int =
            if (isTwoWay) story.conditionIndex(p.condition) * story.groups.size + story.groupIndex(p.group)
            else story.groupIndex(p.group)

        private fun pairs(c: Comparisons, what: String) {
            val name = if (what == "cells") "cell_labels" else "groups"
            out.add("# Each a ${if (what == "cells") "cell" else "group"} and the one it is compared with, by their places in `$name`")
            out.add("i, j = np.array(" + py.vector(c.lines.map { "(${cellOf(it.of)}, ${cellOf(it.against)})" }) + ").T")
        }

        private fun dunnett(c: Comparisons) {
            // Correlation term of Dunnett's distribution. With n_i = n_j = 10 it is sqrt(0.5),
            // about 0.707.
            need("p_dunnett"); need("q_dunnett"); out.add("share = np.sqrt(n[i] / (n[i] + n[j]))")
            // When the family equals the number of lines, all comparisons form one family.
            // Otherwise the lines are cut into consecutive blocks of `family` each, and each block
            // gets its own P values and margins. This needs the line count to be a multiple of
            // `family`, or `reshape` fails when the script runs.
            if (c.family == c.lines.size) out.add(
                "p = np.array([p_dunnett(value, share, df) for value in t])\n" +
                    "margin = q_dunnett(1 - $level, share, df) * se",
            ) else out.add("""
                    p, margin = np.zeros(len(t)), np.zeros(len(t))
                    for family in np.arange(len(t)).reshape(-1, ${c.family}):
                        p[family] = [p_dunnett(value, share[family], df) for value in t[family]]
                        margin[family] = q_dunnett(1 - $level, share[family], df) * se[family]
                    """)
        }

        private fun kruskal(t: TestOutcome.Kruskal) {
            statistics(); out.blank().add("test = stats.kruskal(*values)\n" +
                "print(f\"Kruskal-Wallis test: H({len(groups) - 1}) = {test.statistic:.6g}, P = {test.pvalue:.6g}\")")
            val c = t.comparisons ?: return
            out.blank().comment("${Say.comparisons(c)}: from the ranks among all the values."); pairs(c, "groups")
            // Mean ranks come from one ranking of all values, with a tie correction in the
            // variance. With n = [3, 4, 5], `np.cumsum(n)[:-1]` splits the ranks at 3 and 7.
            out.add("""
                n = np.array([len(v) for v in values])
                ranks = np.split(stats.rankdata(np.concatenate(values)), np.cumsum(n)[:-1])
                mean_rank = np.array([r.mean() for r in ranks])
                total = n.sum()
                ties = np.unique(np.concatenate(values), return_counts=True)[1]
                variance = total * (total + 1) / 12 - (ties**3 - ties).sum() / (12 * (total - 1))
                z = (mean_rank[i] - mean_rank[j]) / np.sqrt(variance * (1 / n[i] + 1 / n[j]))
                p_before = 2 * stats.norm.sf(abs(z))
                """)
            // The adjustment name is passed to statsmodels as it stands.
            if (c.adjustment == "none") out.add("p = p_before") else {
                imports += "from statsmodels.stats.multitest import multipletests"
                out.add("p = multipletests(p_before, method=\"${c.adjustment}\")[1]")
            }
            out.add("for k in range(len(p)):\n    print(f\"{labels[i[k]]} - {labels[j[k]]}: z = {z[k]:.6g}, " +
                "P = {p[k]:.6g} (before the correction {p_before[k]:.6g})\")")
        }

        private fun twoWay(t: TestOutcome.TwoWay) {
            imports += "from statsmodels.formula.api import ols"; imports += "from statsmodels.stats.anova import anova_lm"
            // "type_iii" becomes "iii".
            val full = t.result.interaction != null; val type = t.result.method.removePrefix("type_")
            out.blank().comment(
                "Two-way ANOVA ${if (full) "with the interaction" else "without an interaction"}, " +
                    "type ${type.uppercase()} sums of squares" +
                    (if (type == "iii") " (they need sum-to-zero contrasts, not the usual ones)" else "") + ".",
            )
            // Sum-to-zero contrasts are used only for type III.
            val (g, cond) = if (type == "iii") "C(group, Sum)" to "C(condition, Sum)" else "C(group)" to "C(condition)"
            out.add("fit = ols(\"value ~ $g ${if (full) "*" else "+"} $cond\", data=data).fit()")
            val effects = listOfNotNull(factorName(c.group, "group"), factorName(c.condition, "condition"),
                if (full) "interaction" else null)
            // `getValue` throws for any type other than i, ii or iii. Type III tables carry an
            // Intercept row that is dropped so the rows line up with `effects`. `zip` stops at the
            // shorter list, which leaves out the Residual row.
            out.add("table = anova_lm(fit, typ=${mapOf("i" to 1, "ii" to 2, "iii" to 3).getValue(type)})" +
                if (type == "iii") ".drop(\"Intercept\")" else "")
            out.add("df = int(fit.df_resid)")
            out.add("for name, effect in zip(${py.texts(effects)}, table.itertuples()):\n" +
                "    print(f\"{name}: F({effect.df:.0f}, {df}) = {effect.F:.6g}, P = {effect[-1]:.6g}\")")
            t.comparisons?.let { comparisons(it) }
        }

        // The column's name on one line, or the fallback when there is none.
        private fun factorName(column: String?, otherwise: String): String =
            column?.let { Syntax.oneLine(it) }?.takeIf(String::isNotEmpty) ?: otherwise

        private fun eachSeries(block: Code.() -> Unit) {
            val lines = Code(py).apply(block)
            if (!several) out.indented(lines, "") else {
                out.add("for i, group in enumerate(groups):")
                // Each pass rebinds `d` to that group's rows for the block below.
                out.add("    d = data[data[\"group\"] == group]")
                out.indented(lines, "    ")
            }
        }

        private fun curveNumbers() {
            // Values by x are written before the early return, so they appear even with no fit and
            // no test.
            if (isDose || recipe.style.view == XyView.TimeCourse) byX()
            if (computed.fits.isEmpty() && computed.test == null) return
            if (isDose) { doseNumbers(); return }
            out.blank()
            if (computed.test != null && recipe.style.showNotes) out.add("notes = []")
            val line = computed.fits.isNotEmpty()
            if (line) { imports += "from statsmodels.formula.api import ols"; out.add("fits = {}") }
            eachSeries {
                if (line) {
                    add("fits[group] = ols(" + py.texts(listOfNotNull(c.y, c.x)) + ", data=d).fit()")
                    add("r2 = fits[group].rsquared")
                }
                when (val x = computed.test) {
                    null -> if (line) add("print(f\"{group}: r² = {r2:.6g}\")")
                    is TestOutcome.T -> if (line) add("notes.append(rf\"{group}: R² = {r2:.3f} with a difference between the two groups in intercept, P = {test.pvalue:.4g}\")")
                        else add("notes.append(rf\"{group}: P = {test.pvalue:.4g} for the difference between the two groups\")")
                    is TestOutcome.Pearson -> pearson(x)
                    is TestOutcome.Spearman -> spearman(x)
                    else -> {}
                }
            }
        }

        private fun Code.pearson(t: TestOutcome.Pearson) {
            statistics()
            // One code block serves every series, so a single missing interval drops the interval
            // for all of them.
            val hasCi = t.series.none { it.result.ciLow == null }
            val perfect = t.series.any { it.result.t == null }
            add("test = stats.pearsonr($d[\"x\"], $d[\"y\"])\nr, df = test.statistic, len($d) - 2")
            if (hasCi) add("ci = test.confidence_interval($level)")
            if (perfect) add("# All the points are on one line: t is infinite and there is no P value to give.")
            // The guard avoids dividing by zero when |r| = 1. `np.inf * r` keeps the sign of r.
            add(if (perfect) "t = r * np.sqrt(df / (1 - r**2)) if abs(r) < 1 else np.inf * r"
                else "t = r * np.sqrt(df / (1 - r**2))")
            add("print(f\"${said}Pearson's r = {r:.6g}" +
                (if (hasCi) " ($percent CI {ci.low:.6g} to {ci.high:.6g})" else "") +
                ", t({df}) = {t:.6g}, P = {test.pvalue:.6g}\")")
            // With a perfect fit the note gets no P value.
            note("\$r\$", "r", "test.pvalue".takeUnless { perfect })
        }

        private fun Code.spearman(t: TestOutcome.Spearman) {
            statistics()
            add("rho, p = stats.spearmanr($d[\"x\"], $d[\"y\"])")
            // One series needing another method makes all series use `p_spearman`, since the code
            // is shared.
            if (t.series.any { it.result.method != "t_approx" }) {
                need("p_spearman")
                add("p = p_spearman($d[\"x\"].to_numpy(), $d[\"y\"].to_numpy(), p)")
            }
            add("print(f\"${said}Spearman's rho = {rho:.6g}, P = {p:.6g}\")")
            note("\u03c1", "rho", "p")
        }

        private fun mark(p: String): String =
            if (test.show == TestMark.Stars) {
                need("stars"); "stars($p)"
            } else {
                need("p_label"); "p_label($p)"
            }
    }
}
