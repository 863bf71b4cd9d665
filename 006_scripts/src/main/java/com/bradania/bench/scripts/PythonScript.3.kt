package com.bradania.bench.scripts

import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.records.Alternative
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.Spread

import java.math.BigDecimal
import java.math.RoundingMode

class PythonScript {
    private val py = PythonSyntax()
    /**
     * A linked set keeps imports in the order they were first added and writes each one only once,
     * however many figures ask for it.
     */
    private val imports = linkedSetOf<String>()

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
        private val isDose: Boolean,
        private val isLogDose: Boolean,
    ) {

        private fun curves() {
            val xColumn = if (isDose) c.dose!! else c.x!!
            val yColumns = if (isDose) c.response else c.y
            // Wide data takes its group names from the column headers, so no group column is
            // passed.
            if (story.groups.isNotEmpty()) groupNames(if (isWide) null else c.group)
            colors()
            lineColors()
            out.blank()
            val x = number(raw(xColumn))
            if (isWide && c.series != null) {
                wideSeries("\"x\": $x", "y")
            } else if (isWide) {
                out.add("replicates = ${py.texts(yColumns!!.map { DelimitedText.name(it) })}")
                // Stacks one frame per replicate column, each with the same x, into a single long
                // table. Empty cells are dropped afterwards.
                out.add("data = pd.concat([pd.DataFrame({\"x\": $x, \"y\": ${number("raw[column]")}}) " +
                    "for column in replicates]).dropna()")
            } else {
                val group = c.group?.let { "\"group\": ${raw(it)}, " }.orEmpty()
                out.add("data = pd.DataFrame({${group}\"x\": $x, \"y\": ${number(raw(yColumns!!.single()))}}).dropna()")
            }
            // NumPy warns on the logarithm of zero; errstate quiets that for this one line.
            when {
                isLogDose -> out.add("data[\"log_dose\"] = data[\"x\"]".padEnd(58) +
                    "  # the file has the doses as logarithms already")
                isDose -> {
                    // The errstate wrapper is written only when some dose is exactly zero, so
                    // scripts without a zero dose stay plain.
                    val hasZero = computed.cells.any { it.x == 0.0 }
                    if (hasZero) {
                        out.add("with np.errstate(divide=\"ignore\"):\n" +
                            "    data[\"log_dose\"] = np.log10(data[\"x\"])  # -inf for a dose of zero")
                    } else {
                        out.add("data[\"log_dose\"] = np.log10(data[\"x\"])")
                    }
                }
            }
        }

        private fun survivalData(d: FigureData.Survival) {
            if (story.groups.isNotEmpty()) groupNames(if (isWide) null else c.group)
            colors()
            lineColors()
            out.blank()
            val events = d.groups
                .flatMap { g ->
                    g.subjects.filter { it.isEvent }
                        .map { s ->
                            reading.textAt(s.time.row, if (isWide) g.category!!.name else c.event!!)
                        }
                }
                .distinct()
            val time = number(raw(c.time!!))
            if (isWide) {
                out.add("data = pd.concat([pd.DataFrame({\"group\": group, \"time\": $time, " +
                    "\"what\": raw[group]}) for group in groups]).dropna()")
            } else {
                val group = c.group?.let { "\"group\": ${raw(it)}, " }.orEmpty()
                out.add("data = pd.DataFrame({${group}\"time\": $time, \"what\": " +
                    "${raw(c.event!!)}}).dropna()")
            }
            // Padding to 58 characters lines up the trailing comments in the generated script.
            out.add("data[\"event\"] = data[\"what\"].isin(${py.texts(events)})".padEnd(58) +
                "  # the others are censored")
            val survival = computed.survival!!
            // Rounding is written only when the survival computation merged near-equal times, so
            // the script's times match its steps.
            if (survival.timesMerged > 0) {
                out.comment("${survival.timesMerged} of the times differ from others only by rounding " +
                    "(0.1 + 0.2 and 0.3). They are the same time.")
                out.add("data[\"time\"] = data[\"time\"].round(${decimalsThatMerge(d)})")
            }
        }

        // Finds the most decimals at which rounding leaves as many distinct times as the computed
        // curves have distinct step times. For example, 0.1 + 0.2 (0.30000000000000004) and 0.3
        // become one time at 14 digits. If no digit count from 14 down to 0 gives that count, the
        // figure is refused.
        private fun decimalsThatMerge(d: FigureData.Survival): Int {
            val times = d.groups.flatMap { g -> g.subjects.map { it.time.value } }.distinct()
            val steps = computed.survival!!.curves.flatMap { curve -> curve.steps.map { it.time } }.distinct().size
            for (digits in 14 downTo 0) {
                val rounded = times.map {
                    // BigDecimal(double) takes the exact binary value, so HALF_EVEN rounds that
                    // value rather than its printed form.
                    BigDecimal(it).setScale(digits, RoundingMode.HALF_EVEN).toDouble()
                }
                if (rounded.distinct().size == steps) return digits
            }
            throw NoScript(ScriptRefusal.DataForm,
                "the times that differ only by rounding cannot be brought together by rounding them")
        }

        private fun numbers() {
            when (story.data) {
                is FigureData.Columns, is FigureData.Paired, is FigureData.TwoFactors -> {
                    summary(if (isTwoWay) "cell_labels" else "labels")
                    when (val t = computed.test) {
                        is TestOutcome.T -> tTest(t)
                        is TestOutcome.MannWhitney -> mannWhitney(t)
                        is TestOutcome.SignedRank -> signedRank(t)
                        is TestOutcome.OneWay -> oneWay(t)
                        is TestOutcome.WelchOneWay -> {
                            imports.add("from statsmodels.stats.oneway import anova_oneway")
                            out.blank().add("""
                                test = anova_oneway(values, use_var="unequal")
                                print(f"Welch's one-way ANOVA: F({test.df_num:.6g}, {test.df_denom:.6g}) = {test.statistic:.6g}, P = {test.pvalue:.6g}")
                                """)
                        }
                        is TestOutcome.Kruskal -> kruskal(t)
                        is TestOutcome.TwoWay -> twoWay(t)
                        else -> {}
                    }
                }
                is FigureData.Curves -> curveNumbers()
                is FigureData.Survival -> survivalNumbers()
            }
        }

        /**
         * One line per group with its n, its center and its spread.
         */
        private fun summary(labels: String) {
            // Box and violin figures always report quartiles, whatever spread the recipe names.
            if (recipe.kind == FigureKind.BoxViolin) {
                out.add("""
                    quartiles = [np.percentile(v, [25, 50, 75]) for v in values]
                    for label, v, (q1, median, q3) in zip($labels, values, quartiles):
                        print(f"{label}: n = {len(v)}, median {median:.6g}, quartiles {q1:.6g} and {q3:.6g}")
                    """)
                return
            }
            val center = Say.center(recipe.summary.center)
            out.add("n = ${summaryEach("len(v)")}")
            out.add("center = ${summaryEach("np.$center(v)")}")
            // A group of fewer than two has no standard deviation; the guard is only written when there is such a group.
            val anyBelowTwo = computed.cells.any { it.n < 2 }
            // The guard gives NaN instead of a warning for a group of one.
            val sd = if (anyBelowTwo) "np.std(v, ddof=1) if len(v) > 1 else np.nan" else "np.std(v, ddof=1)"
            val single = if (anyBelowTwo) " if len(v) > 1 else [np.nan, np.nan]" else ""
            val ends = "low, high = center - error, center + error"
            val said = when (error) {
                // Each branch writes its lines and returns the f-string fragment that the
                // per-group print appends.
                Spread.Sd -> { out.add("error = ${summaryEach(sd)}\n$ends"); ", SD {error[k]:.6g}" }
                Spread.Sem -> { out.add("error = ${summaryEach(sd)} / np.sqrt(n)\n$ends"); ", SEM {error[k]:.6g}" }
                Spread.Ci95 -> {
                    statistics()
                    out.add("sem = ${summaryEach(sd)} / np.sqrt(n)")
                    // A single value would give zero degrees of freedom. Clamping to 1 keeps t.ppf
                    // defined, and the NaN sem still makes the interval NaN.
                    out.add("error = stats.t.ppf(0.975, ${if (anyBelowTwo) "np.maximum(n - 1, 1)" else "n - 1"}) * sem".padEnd(58) +
                        "  # half of the 95% confidence interval of the mean\n$ends")
                    ", 95% CI {low[k]:.6g} to {high[k]:.6g}"
                }
                Spread.Iqr -> {
                    out.add("low, high = np.array([np.percentile(v, [25, 75])$single for v in values]).T")
                    ", quartiles {low[k]:.6g} and {high[k]:.6g}"
                }
                Spread.Range -> {
                    out.add("low, high = np.array([[v.min(), v.max()]$single for v in values]).T")
                    ", range {low[k]:.6g} to {high[k]:.6g}"
                }
                Spread.None -> ""
            }
            out.add("for k, label in enumerate($labels):\n    " +
                "print(f\"{label}: n = {n[k]}, $center {center[k]:.6g}$said\")")
        }

        // With reversed set, the test receives the groups in the opposite order, so less and
        // greater swap. Two-sided is unchanged.
        private fun alternative(reversed: Boolean): String = when (test.alternative) {
            Alternative.TwoSided -> "two-sided"
            Alternative.Less -> if (reversed) "greater" else "less"
            Alternative.Greater -> if (reversed) "less" else "greater"
        }

        private fun oneSidedNote() {
            if (test.alternative == Alternative.TwoSided) return
            val side = if (test.alternative == Alternative.Less) "smaller" else "larger"
            val first = if (recipe.kind == FigureKind.Paired) "condition" else "group"
            out.comment("One-sided: the values of the first $first are the $side ones.")
        }
    }
}
