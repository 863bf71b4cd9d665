/*
 * Describes a finished statistical test as one of ten serializable variants, so callers can store
 * or pass any outcome through one sealed type and branch on it exhaustively. Under
 * kotlinx.serialization each variant is tagged in the output by its SerialName, and decoding uses
 * that tag to pick the class, so renaming a tag stops older data from being read.
 */
package com.bradania.bench.figures

import com.bradania.bench.stats.AnovaResult
import com.bradania.bench.stats.KruskalWallisResult
import com.bradania.bench.stats.LogRankResult
import com.bradania.bench.stats.RankSumResult
import com.bradania.bench.stats.SignedRankResult
import com.bradania.bench.stats.TTestResult
import com.bradania.bench.stats.TwoWayAnovaResult
import com.bradania.bench.stats.WelchAnovaResult

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of a statistical test, one subtype per kind of test.
 */
@Serializable
sealed interface TestOutcome {

    /**
     * The three two-group variants share one shape: the two compared places, the test result and a
     * ComparisonLine.
     */
    @Serializable
    @SerialName("t_test")
    data class T(
        val first: Place,
        val second: Place,
        val result: TTestResult,
        val line: ComparisonLine,
    ) : TestOutcome

    @Serializable
    @SerialName("mann_whitney")
    data class MannWhitney(
        val first: Place,
        val second: Place,
        val result: RankSumResult,
        val line: ComparisonLine,
    ) : TestOutcome

    @Serializable
    @SerialName("wilcoxon_signed_rank")
    data class SignedRank(
        val first: Place,
        val second: Place,
        val result: SignedRankResult,
        val line: ComparisonLine,
    ) : TestOutcome

    /**
     * Comparisons is nullable, so a decoded outcome may have none and readers must handle null.
     */
    @Serializable
    @SerialName("one_way_anova")
    data class OneWay(
        val result: AnovaResult,
        val comparisons: Comparisons?,
    ) : TestOutcome

    /**
     * WelchOneWay and LogRank hold only their result, with no comparisons field.
     */
    @Serializable
    @SerialName("welch_anova")
    data class WelchOneWay(
        val result: WelchAnovaResult,
    ) : TestOutcome

    @Serializable
    @SerialName("kruskal_wallis")
    data class Kruskal(
        val result: KruskalWallisResult,
        val comparisons: Comparisons?,
    ) : TestOutcome

    @Serializable
    @SerialName("two_way_anova")
    data class TwoWay(
        val result: TwoWayAnovaResult,
        val comparisons: Comparisons?,
    ) : TestOutcome

    /**
     * Correlation variants keep a list of per-series entries, and the type allows that list to be
     * empty.
     */
    @Serializable
    @SerialName("pearson")
    data class Pearson(
        val series: List<SeriesPearson>,
    ) : TestOutcome

    @Serializable
    @SerialName("spearman")
    data class Spearman(
        val series: List<SeriesSpearman>,
    ) : TestOutcome

    @Serializable
    @SerialName("log_rank")
    data class LogRank(
        val result: LogRankResult,
    ) : TestOutcome
}
