package com.bradania.bench.stats

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.apache.commons.statistics.distribution.TDistribution
import kotlin.math.expm1
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min

/** The p-value adjustment a family of Student *t* tests is conducted under. */
@Serializable
enum class PValueAdjustment(val id: String) {
  /** No adjustment — each comparison judged on its own. */
  @SerialName("none") None("none"),

  /** Bonferroni: every *p* scaled by the number of comparisons, capped at 1. */
  @SerialName("bonferroni") Bonferroni("bonferroni"),

  /**
   * Holm's step-down (also "Holm–Bonferroni"): sorted ascending, the i-th smallest (1-based) is
   * scaled by `(m - i + 1)`, running maximum forced, capped at 1 — never weaker than Bonferroni,
   * never more permissive than unadjusted.
   */
  @SerialName("holm") Holm("holm"),

  /**
   * Šidák: `1 - (1 - p)^m`, computed via `expm1(m · ln1p(-p))` so a tiny *p* is not rounded to 0.
   * Exact under independence, slightly more permissive than Bonferroni.
   */
  @SerialName("sidak") Sidak("sidak");

  /**
   * The equal-*n* critical |t| shortcut: a confidence interval's half-width is
   * `criticalT · sqrt(2·MSE/n)`, so reading the interval off a plot is one subtraction. For Holm
   * there is no single critical value — each pair's depends on its rank — so Holm gets no
   * shortcut; it reports the adjusted *p* per pair instead. `m` is the number of comparisons the
   * family contains.
   */
  fun criticalT(t: TDistribution, alpha: Double, m: Int): Double? = when (this) {
    // Each tail gets half of alpha, with no multiplicity correction.
    None -> t.inverseSurvivalProbability(alpha / 2.0)
    // Alpha is split over m comparisons, then halved for two sides: 0.05 over 10 gives 0.0025 per
    // tail.
    Bonferroni -> t.inverseSurvivalProbability(alpha / m / 2.0)
    // Per-comparison alpha is `1 - (1 - alpha)^(1/m)`, halved for two sides: alpha 0.05 with m 3
    // gives about 0.0170, so about 0.0085 per tail.
    Sidak -> t.inverseSurvivalProbability(
      -expm1(ln1p(-alpha) / m) / 2.0,
    )
    Holm -> null
  }

  /** Adjusted *p* for one family, index-aligned with [p]. The adjustment is over the whole family. */
  fun adjust(p: DoubleArray): DoubleArray {
    val m = p.size
    return when (this) {
      None -> p.copyOf()
      Bonferroni -> DoubleArray(m) { i -> min(1.0, m * p[i]) }
      Sidak -> DoubleArray(m) { i -> -expm1(m * ln1p(-p[i])) }
      Holm -> {
        val order = p.indices.sortedBy { p[it] }
        val out = DoubleArray(m)
        var running = 0.0
        order.forEachIndexed { rank, i ->
          running = max(running, (m - rank) * p[i])
          out[i] = min(1.0, running)
        }
        out
      }
    }
  }
}
