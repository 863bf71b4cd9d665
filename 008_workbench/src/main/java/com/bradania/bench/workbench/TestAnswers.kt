/*
 * Rebuilds the researcher's answers to the test-choice questions from a saved recipe, alongside
 * the figure's fit settings. `of` starts from default answers that carry the fit's through-origin
 * flag and the test's confidence. It then overrides only the fields that the recorded test name
 * implies; every other answer keeps its default. Parametric tests read back as normal Yes, and
 * rank-based ones as No.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.Adjustment
import com.bradania.bench.records.Alternative
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.PostHoc
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.TTestVariant
import com.bradania.bench.records.TestName

/**
 * The answers given so far to the test questions, plus the fit settings of the
 * figure. The nullable booleans use null for "not answered".
 */
data class TestAnswers(
    val sameSubjects: Boolean? = null,
    val normal: Normality = Normality.Both,
    val compare: GroupsCompared = GroupsCompared.AllPairs,
    val within: CellsCompared = CellsCompared.GroupsWithinConditions,
    val againstControl: Boolean = false,
    val control: String? = null,
    val pairs: List<Pair<String, String>> = emptyList(),
    val relation: Relation = Relation.Both,
    val lineToo: Boolean = false,
    val throughOrigin: Boolean = false,
    val equalSpread: Boolean? = null,
    val direction: Alternative = Alternative.TwoSided,
    /** Null when no means comparison applies. */
    val means: PostHoc? = null,
    val ranks: Adjustment = Adjustment.Bonferroni,
    val interaction: Boolean = true,
    val sumOfSquares: Int = 3,
    val confidence: Double = 0.95,
) {
    companion object {
        /**
         * Reads the answers back out of a recipe; whatever the recipe does not
         * record is left at its default.
         */
        fun of(recipe: Recipe): TestAnswers {
            val test = recipe.test
            // Base for every branch, so the through-origin flag and the confidence survive
            // whichever test was recorded.
            val usual = TestAnswers(
                throughOrigin = recipe.fit.throughOrigin,
                confidence = test.confidence,
            )
            // Only a linear fit model counts as a drawn line. This sets lineToo for the
            // correlation tests and Relation.Line when no test was chosen.
            val line = recipe.fit.model == FitModel.Linear
            return when (test.name) {
                // With no test, an Xy figure with a linear fit reads back as Relation.Line. Any
                // other figure kind or model keeps Relation.Both.
                TestName.None -> usual.copy(relation = Relation.Line.takeIf { recipe.kind == FigureKind.Xy && line } ?: usual.relation)
                // The Student variant gives equalSpread true and any other variant gives false, so
                // this branch never leaves the spread question unanswered.
                TestName.TTest -> usual.copy(
                    normal = Normality.Yes,
                    equalSpread = test.variant == TTestVariant.Student,
                    direction = test.alternative,
                )
                // Paired data resets equalSpread to null, marking the spread question as not
                // asked.
                TestName.PairedTTest -> usual.copy(
                    normal = Normality.Yes,
                    equalSpread = null,
                    direction = test.alternative,
                )
                TestName.MannWhitney -> usual.copy(normal = Normality.No, direction = test.alternative)
                TestName.WilcoxonSignedRank -> usual.copy(normal = Normality.No, direction = test.alternative)
                TestName.Pearson -> usual.copy(
                    normal = Normality.Yes, relation = Relation.Together, lineToo = line,
                )
                TestName.Spearman -> usual.copy(
                    normal = Normality.No, relation = Relation.Together, lineToo = line,
                )
                // Both one-way tests share one branch and differ only in the normality answer.
                TestName.OneWayAnova, TestName.KruskalWallis -> {
                    val parametric = test.name == TestName.OneWayAnova
                    val overall = test.postHoc == PostHoc.None
                    // Example: Kruskal-Wallis with Dunn gives normal No, compare taken from the
                    // entry whose recipe equals test.compare, and means null. `first` throws
                    // NoSuchElementException if no entry matches. welch true gives equalSpread
                    // false; otherwise equalSpread is null.
                    usual.copy(
                        normal = if (parametric) Normality.Yes else Normality.No,
                        // Without a post hoc test only the overall comparison was made.
                        compare = if (overall) GroupsCompared.Overall
                        else GroupsCompared.entries.first { it.recipe == test.compare },
                        control = test.control, pairs = test.pairs,
                        equalSpread = if (test.welch) false else null,
                        // Dunn carries no means comparison.
                        means = test.postHoc.takeIf { it != PostHoc.None && it != PostHoc.Dunn },
                        ranks = test.adjust,
                    )
                }
                // againstControl is true exactly when a control was recorded. means keeps any post
                // hoc other than None, Dunn included, unlike the one-way branch.
                TestName.TwoWayAnova -> {
                    val overall = test.postHoc == PostHoc.None
                    usual.copy(
                        within = if (overall) CellsCompared.Overall
                        else CellsCompared.entries.first { it.recipe == test.compare },
                        againstControl = test.control != null,
                        control = test.control,
                        means = test.postHoc.takeIf { !overall },
                        interaction = test.interaction,
                        sumOfSquares = test.ssType,
                    )
                }
                // Log-rank records nothing beyond the base answers.
                TestName.LogRank -> usual
            }
        }
    }
}
