package com.bradania.bench.stats

import org.apache.commons.statistics.distribution.TDistribution
import kotlin.math.abs
import kotlin.math.sqrt

// ── lean Student t-tests (pooled SD) + Holm / Bonferroni / Šidák ─────────────────────────────────
object Pairwise {
  /**
   * Student t-tests (pooled SD) for a family of group pairs, with the adjustment's equal-*n* critical t as a
   * shortcut the reader can read interval half-widths off a plot with. [groups] are raw cell value arrays
   * (`groups[i]`); [pairs] selects the family (`null` ⇒ all `k(k-1)/2`). [confidence]
   * ([(0,1)][checkConfLevel]) sets the shortcut's `confidence %` CI. Excluded cells are counted
   * by [Groups.of].
   *
   * The current defaults are **Holm on the pooled-SD Student t** (2-sided).
   */
  fun tTests(
    groups: List<DoubleArray>,
    adjustment: PValueAdjustment = PValueAdjustment.Holm,
    pairs: List<Pair<Int, Int>>? = null,
    confidence: Double = 0.95,
  ): PairwiseTResult {
    checkConfLevel(confidence)
    pairs?.let { checkPairs(it, groups.indices.toSet()) }
    val g = Groups.of(groups)
    val (df, mse) = g.residual()
    val sd = sqrt(mse) // pooled
    val t = TDistribution.of(df.toDouble())
    val chosen = pairs ?: (0 until g.k).flatMap { i -> (i + 1 until g.k).map { j -> i to j } }
    // Differences are second minus first, so the signs of t and the interval follow pair order.
    val diffs = DoubleArray(chosen.size) { g.means[chosen[it].second] - g.means[chosen[it].first] }
    // Every pair uses the pooled SD and its df: sd 2 with n 5 and 10 gives 2·sqrt(0.3) ≈ 1.10.
    val se = DoubleArray(chosen.size) { sd * sqrt(1.0 / g.n[chosen[it].first] + 1.0 / g.n[chosen[it].second]) }
    // Two-sided: twice the upper tail at |t|, which is at most 1.
    val p = DoubleArray(chosen.size) { 2 * t.survivalProbability(abs(diffs[it] / se[it])) }
    val adjusted = adjustment.adjust(p)
    // The family size here is the count of chosen pairs, the same m that adjust scales by.
    val critical = adjustment.criticalT(t, 1 - confidence, chosen.size)
    val results = chosen.indices.map { k ->
      val d = diffs[k]; val s = se[k]
      PairwiseComparison(
        first = chosen[k].first,
        second = chosen[k].second,
        diff = d,
        se = s,
        statistic = d / s,
        pValue = p[k],
        pAdjusted = adjusted[k],
        ciLow = critical?.let { d - it * s },
        ciHigh = critical?.let { d + it * s },
      )
    }
    return PairwiseTResult(adjustment.id, confidence, df, sd, g.n.toList(), g.means.toList(), results, g.excluded)
  }

  /**
   * The `k-1` pairs a control group is compared against ("many-to-one"): every other group vs [control].
   */
  fun againstControl(groups: Int, control: Int): List<Pair<Int, Int>> {
    require(control in 0 until groups) { "the control $control is not one of the $groups groups" }
    // The control comes first, so each difference is the other group minus the control: 4 groups
    // with control 1 give (1,0), (1,2), (1,3).
    return (0 until groups).filter { it != control }.map { control to it }
  }
}

/**
 * Checks that [pairs] can be compared; throws [IllegalArgumentException] on no pair,
 * a pair that names a group that is not in [groups], a pair that compares a group
 * with itself, or a pair there twice.
 */
fun <T> checkPairs(pairs: List<Pair<T, T>>, groups: Set<T>) {
    require(pairs.isNotEmpty()) { "no pair to compare" }
    for ((a, b) in pairs) {
        require(a in groups && b in groups) { "a pair ($a, $b) names a group that is not there" }
        require(a != b) { "a pair ($a, $b) compares a group with itself" }
    }
    // Each pair becomes an unordered set, so (a, b) and (b, a) count as the same pair and are
    // rejected.
    require(pairs.map { setOf(it.first, it.second) }.toSet().size == pairs.size) { "a pair is there twice" }
}
