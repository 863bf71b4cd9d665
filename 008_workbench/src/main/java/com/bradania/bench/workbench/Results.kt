/*
 * Turns a recipe and its figure results into legend lines as a list of Message values. The chosen
 * test's lines come first: one or more per test, plus any pairwise comparison lines. One line per
 * fitted curve follows. The entry point builds a single label closure from the recipe's labels and
 * passes it to every helper, so series, group and condition names resolve the same way everywhere.
 * Whether the fit lines carry a p value depends on whether a test produced lines of its own.
 */
package com.bradania.bench.workbench

import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.FigureResults
import com.bradania.bench.figures.FitOutcome
import com.bradania.bench.figures.Place
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.HalfMaximum
import com.bradania.bench.records.LegendNumbers
import com.bradania.bench.records.Recipe

/**
 * The chosen test's and fits' results as [Message]s: each statistic, its p rendered through
 * `pMarkup`, and every executed comparison as its own line.
 */
internal object Results {

    /**
     * Example: a t test with two fitted lines yields three messages. The t line comes first, then
     * the two fit lines, and neither fit line shows p because a test is present.
     */
    fun of(recipe: Recipe, results: FigureResults): List<Message> {
        // Without computed results there is nothing to report, so the legend gets no lines at all.
        val computed = results.computed ?: return emptyList()
        // The labels map is empty when the recipe has no data or no labels, so every key then
        // falls back to its escaped name.
        val labels = recipe.data?.labels.orEmpty()
        /** The user's own label if there is one, otherwise the name escaped for markup. */
        fun label(key: String?): String? = key?.let { labels[it] ?: LabelMarkup.escape(it) }
        // withP is true only when no test ran, so a p value appears either on the test's lines or
        // on the fits' lines, never on both.
        return test(computed.test, recipe, ::label) +
            computed.fits.map { fit(it, recipe, ::label, withP = computed.test == null) }
    }

    /**
     * Every p value in these messages is rendered through this single helper, so they all share
     * one format.
     */
    private fun p(value: Double): String = LegendNumbers.pMarkup(value)

    /** Degrees of freedom: whole numbers without decimals, fractional ones as a statistic. */
    private fun df(value: Double): String =
        if (value % 1.0 == 0.0) LegendNumbers.decimals(value, 0)
        else LegendNumbers.statistic(value)

    /**
     * Maps each kind of test outcome to its message lines. One-way, Kruskal and two-way outcomes
     * append their comparison lines after the main result. Welch's df go through df, so 3.0 prints
     * without decimals while 2.7 prints as a statistic. For the two-way design, all terms share
     * the residual df as df2. The name parameter is the group or condition column name, or null
     * for the interaction. A design without an interaction therefore gives two term lines. For
     * Pearson, p is filled in only when the series' t is non-null; otherwise that line carries no
     * p.
     */
    private fun test(
        test: TestOutcome?,
        recipe: Recipe,
        label: (String?) -> String?,
    ): List<Message> =
        when (test) {
            // No test gives no lines here; the caller then lets the fits show their own p values.
            null -> emptyList()
            is TestOutcome.T ->
                listOf(
                    message(
                        "result.t",
                        "df" to df(test.result.df),
                        "t" to LegendNumbers.statistic(test.line.statistic.value),
                        "p" to p(test.result.pValue),
                    )
                )
            is TestOutcome.MannWhitney ->
                listOf(
                    message(
                        "result.u",
                        "u" to LegendNumbers.rankSum(test.result.w),
                        "p" to p(test.result.pValue),
                    )
                )
            is TestOutcome.SignedRank ->
                listOf(
                    message(
                        "result.v",
                        "v" to LegendNumbers.rankSum(test.result.v),
                        "p" to p(test.result.pValue),
                    )
                )
            // Classic and Welch both report F, each over its own df.
            is TestOutcome.OneWay ->
                listOf(
                    message(
                        "result.f",
                        "df1" to test.result.df1.toString(),
                        "df2" to test.result.df2.toString(),
                        "f" to LegendNumbers.statistic(test.result.statistic),
                        "p" to p(test.result.pValue),
                    )
                ) + comparisons(test.comparisons, label)
            is TestOutcome.WelchOneWay ->
                listOf(
                    message(
                        "result.f",
                        "df1" to df(test.result.df1),
                        "df2" to df(test.result.df2),
                        "f" to LegendNumbers.statistic(test.result.statistic),
                        "p" to p(test.result.pValue),
                    )
                )
            is TestOutcome.Kruskal ->
                listOf(
                    message(
                        "result.h",
                        "df" to test.result.df.toString(),
                        "h" to LegendNumbers.statistic(test.result.statistic),
                        "p" to p(test.result.pValue),
                    )
                ) + comparisons(test.comparisons, label)
            // Each term gets its own line with its own df; the interaction only when the design has one.
            is TestOutcome.TwoWay ->
                listOfNotNull(
                    "group" to test.result.a,
                    "condition" to test.result.b,
                    test.result.interaction?.let { "interaction" to it },
                ).map { (term, anova) ->
                    message(
                        "result.term.$term",
                        "name" to
                            when (term) {
                                "group" -> recipe.data?.columns?.group
                                "condition" -> recipe.data?.columns?.condition
                                else -> null
                            },
                        "df1" to anova.df.toString(),
                        "df2" to test.result.residualDf.toString(),
                        "f" to LegendNumbers.statistic(anova.f),
                        "p" to p(anova.p),
                    )
                } + comparisons(test.comparisons, label)
            // One line per series.
            is TestOutcome.Pearson ->
                test.series.map { (series, r) ->
                    message(
                        "result.r",
                        "r" to LegendNumbers.correlation(r.r),
                        "p" to r.t?.let { p(r.pValue) },
                        "series" to label(series),
                    )
                }
            is TestOutcome.Spearman ->
                test.series.map { (series, r) ->
                    message(
                        "result.rho",
                        "rho" to LegendNumbers.correlation(r.rho),
                        "p" to p(r.pValue),
                        "series" to label(series),
                    )
                }
            // chi² with df degrees of freedom.
            is TestOutcome.LogRank ->
                listOf(
                    message(
                        "result.chi",
                        "df" to test.result.df.toString(),
                        "chi" to LegendNumbers.statistic(test.result.chiSquared),
                        "p" to p(test.result.pValue),
                    )
                )
        }

    /** One line per executed comparison. */
    private fun comparisons(found: Comparisons?, label: (String?) -> String?): List<Message> =
        found?.lines.orEmpty().map { line ->
            fun names(place: Place): List<String> =
                listOfNotNull(label(place.group), label(place.condition))
            // The "of" and "against" values are lists of up to two labels, group then condition,
            // with absent ones dropped. A place with only a group gives a one-element list.
            message(
                "result.comparison",
                "of" to names(line.of),
                "against" to names(line.against),
                "p" to p(line.p),
            )
        }

    /**
     * Gives exactly one message per fit. A straight line reports slope and R-squared, while a line
     * through the origin reports only its slope. Either kind of line adds p only when withP is
     * set. A four-parameter fit never carries p. Its key is result.ic50 when the recipe reports
     * Ic50 and result.ec50 otherwise. Its value is the fitted e estimate, with the unit taken from
     * the recipe's "dose" unit, or null when absent.
     */
    private fun fit(
        fit: FitOutcome,
        recipe: Recipe,
        label: (String?) -> String?,
        withP: Boolean,
    ): Message =
        when (fit) {
            // Slope and R-squared are the fit's substance; P is shown only when no test
            // shares the legend.
            is FitOutcome.Line ->
                message(
                    "result.line",
                    "slope" to LegendNumbers.fitted(fit.result.slope.estimate),
                    "r2" to LegendNumbers.correlation(fit.result.rSquared),
                    "p" to (if (withP) p(fit.result.fP) else null),
                    "series" to label(fit.series),
                )
            is FitOutcome.OriginLine ->
                message(
                    "result.line.through_origin",
                    "slope" to LegendNumbers.fitted(fit.result.slope.estimate),
                    "p" to (if (withP) p(fit.result.fP) else null),
                    "series" to label(fit.series),
                )
            is FitOutcome.FourPl ->
                message(
                    if (recipe.fit.reportAs == HalfMaximum.Ic50) "result.ic50" else "result.ec50",
                    "value" to LegendNumbers.fitted(fit.result.e.estimate),
                    "unit" to recipe.data?.units?.get("dose"),
                    "series" to label(fit.series),
                )
        }
}
