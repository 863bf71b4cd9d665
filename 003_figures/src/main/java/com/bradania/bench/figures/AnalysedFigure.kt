/*
 * Bundles a figure's recipe, data and results, and uses the computed test outcome to decide which
 * comparison brackets to draw and whether a P-value note is needed.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.TestMark

class AnalysedFigure(
    val name: String,
    val recipe: Recipe,
    val data: FigureData,
    val results: FigureResults,
) {
    internal val names: FigureNames = FigureNames(recipe, data)

    val computed: Computed
        get() = checkNotNull(results.computed)

    /**
     * Empty when tests are hidden or there are more than 15 lines, so 16 lines draw no brackets.
     */
    val brackets: List<ComparisonLine>
        get() = computed.test?.lines
            ?.takeIf { recipe.test.show != TestMark.None && it.size <= 15 }
            .orEmpty()

    /**
     * One-way, Welch and Kruskal tests need the note only when no brackets are drawn.
     */
    val hasNoteOfP: Boolean
        get() = recipe.test.show != TestMark.None && when (val test = computed.test) {
            is TestOutcome.T -> false
            is TestOutcome.Pearson -> test.series.any { it.result.t != null }
            is TestOutcome.OneWay, is TestOutcome.WelchOneWay, is TestOutcome.Kruskal -> brackets.isEmpty()
            is TestOutcome.TwoWay, null -> false
            is TestOutcome.MannWhitney, is TestOutcome.SignedRank -> false
            is TestOutcome.Spearman, is TestOutcome.LogRank -> true
        }
}
