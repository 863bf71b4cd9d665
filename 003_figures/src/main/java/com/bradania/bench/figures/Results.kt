package com.bradania.bench.figures

/**
 * Flattens a [TestOutcome] into its group-comparison lines, empty when the test has none.
 */
val TestOutcome.lines: List<ComparisonLine>
    get() = when (this) {
        is TestOutcome.T -> listOf(line)
        is TestOutcome.MannWhitney -> listOf(line)
        is TestOutcome.SignedRank -> listOf(line)
        is TestOutcome.OneWay -> comparisons?.lines.orEmpty()
        is TestOutcome.Kruskal -> comparisons?.lines.orEmpty()
        is TestOutcome.TwoWay -> comparisons?.lines.orEmpty()
        is TestOutcome.WelchOneWay,
        is TestOutcome.Pearson,
        is TestOutcome.Spearman,
        is TestOutcome.LogRank,
        -> emptyList()
    }
