/*
 * Checks that the jobs refuse bad input by throwing StatsException, with one small input per
 * Reason. refused runs the block, fails unless it throws, and compares only the reason carried.
 */
package com.bradania.bench.stats

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The refusals StatsException carries, one case each for the rules the jobs rest on. */
class RefusalsTest {
    private fun refused(reason: StatsException.Reason, block: () -> Unit) =
        assertEquals(reason, assertFailsWith<StatsException> { block() }.reason)

    private fun d(vararg v: Double) = v

    @Test fun `too few values`() {
        // Dropping the NaN leaves a single value.
        refused(StatsException.Reason.TooFewValues) { Descriptive.summarize(d(1.0, Double.NaN)) }
        // One value per group leaves 2 − 2 = 0 within-group degrees of freedom.
        refused(StatsException.Reason.TooFewValues) { OneWay.anova(listOf(d(1.0), d(2.0))) }
        // The second group has no finite value at all.
        refused(StatsException.Reason.TooFewValues) { Tukey.hsd(listOf(d(1.0, 2.0), d(Double.NaN))) }
        // 2×2 cells of one value each leave no residual with the interaction.
        refused(StatsException.Reason.TooFewValues) {
            TwoWayAnova.test(d(1.0, 2.0, 3.0, 5.0), listOf("a", "a", "b", "b"), listOf("x", "y", "x", "y"))
        }
    }

    @Test fun `a constant group or table`() {
        // Every group is constant, so the pooled within-group variance is zero.
        refused(StatsException.Reason.ZeroVariance) { Tukey.hsd(listOf(d(3.0, 3.0), d(5.0, 5.0))) }
        // Welch weights each group by its own variance, and the group 4, 4 has none.
        refused(StatsException.Reason.ZeroVariance) { OneWay.welch(listOf(d(1.0, 2.0), d(4.0, 4.0))) }
        // Every difference is −1, so the differences have no spread.
        refused(StatsException.Reason.ZeroVariance) { TTests.paired(d(1.0, 2.0, 3.0), d(2.0, 3.0, 4.0)) }
        refused(StatsException.Reason.ZeroVariance) {
            // Each wool-tension cell holds two equal values (1,1; 2,2; 3,3; 4,4), leaving a
            // residual sum of squares of zero.
            TwoWayAnova.test(d(1.0, 1.0, 2.0, 2.0, 3.0, 3.0, 4.0, 4.0), List(4) { "a" } + List(4) { "b" },
                listOf("x", "x", "y", "y", "x", "x", "y", "y"))
        }
    }

    @Test fun `two-way designs the anova cannot carry`() {
        refused(StatsException.Reason.EmptyCell) {
            // The pair b with y never occurs, so one of the four cells is empty.
            TwoWayAnova.test(d(1.0, 2.0, 3.0, 4.0, 5.0), listOf("a", "a", "b", "b", "b"), listOf("x", "y", "x", "x", "x"))
        }
        // Wool has only the level a, so there is no second group to compare.
        refused(StatsException.Reason.TooFewGroups) { TwoWayAnova.test(d(1.0, 2.0, 3.0), List(3) { "a" }, listOf("x", "y", "x")) }
    }

    @Test fun `comparisons offered after each test`() {
        refused(StatsException.Reason.ComparisonsAfterWelch) {
            ComparisonsOffered.check(ComparisonsOffered.After.WelchOneWay, ComparisonsOffered.Of.Groups)
        }
        refused(StatsException.Reason.ComparisonsWithoutInteraction) {
            ComparisonsOffered.check(ComparisonsOffered.After.TwoWayMainEffects, ComparisonsOffered.Of.Cells)
        }
        // After a two-way test with interaction, cell comparisons get no refusal.
        assertEquals(null, ComparisonsOffered.refusal(ComparisonsOffered.After.TwoWay, ComparisonsOffered.Of.Cells))
    }
}
