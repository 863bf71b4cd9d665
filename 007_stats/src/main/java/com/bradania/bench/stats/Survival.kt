package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason.InvalidValue
import com.bradania.bench.stats.StatsException.Reason.NoEvents
import com.bradania.bench.stats.StatsException.Reason.TooFewGroups
import com.bradania.bench.stats.StatsException.Reason.TooFewValues
import com.bradania.bench.stats.StatsException.Reason.UnequalPairs
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.ulp
import org.apache.commons.statistics.distribution.ChiSquaredDistribution
import org.apache.commons.statistics.distribution.NormalDistribution

/**
 * Kaplan-Meier curve per group (Greenwood standard error, log confidence interval) and the log-rank test between groups.
 * Near-tied times are merged in [clean] first, and tied times are treated as simultaneous.
 */
object Survival {

  /**
   * Kaplan-Meier survivor curve of each group, with the confidence interval of [confidence] (Greenwood standard error, log).
   */
  fun kaplanMeier(
    time: DoubleArray,
    status: DoubleArray,
    groups: List<String>,
    confidence: Double = 0.95,
  ): KaplanMeierResult {
    checkConfLevel(confidence)
    val data = clean(time, status, groups)
    // The two-sided quantile, for example 0.95 uses the normal quantile at 0.975, which is about
    // 1.96.
    val z = NormalDistribution.of(0.0, 1.0).inverseCumulativeProbability(1 - (1 - confidence) / 2)
    return KaplanMeierResult(
      curves = data.groups.map { curve(it, z) },
      confidence = confidence,
      excluded = data.excluded,
      timesMerged = data.timesMerged,
      method = "greenwood_log",
    )
  }

  /**
   * Log-rank test that every group has the same survivor curve, as chi-square.
   *
   * Compares the observed ([LogRankGroup.observed]) with the expected ([LogRankGroup.expected]) number of events per group.
   * The statistic is (O - E)^T V^(-1) (O - E) over all used groups but the last, with (used groups - 1) degrees of freedom.
   */
  fun logRank(time: DoubleArray, status: DoubleArray, groups: List<String>): LogRankResult {
    val data = clean(time, status, groups)
    val k = data.groups.size
    if (k < 2) fail(TooFewGroups, "$k group(s)")
    // Without any event there are no event times, so expected and V would stay all zero.
    if (data.groups.none { g -> g.event.any { it } }) fail(NoEvents, "no event in any group")

    val eventTimes = data.groups
      .flatMap { g -> g.time.filterIndexed { i, _ -> g.event[i] } }
      .distinct()
      .sorted()
    val observed = DoubleArray(k) { data.groups[it].event.count { e -> e }.toDouble() }
    val expected = DoubleArray(k)
    val v = Array(k) { DoubleArray(k) }
    val atRisk = DoubleArray(k)

    for (u in eventTimes) {
      var n = 0.0
      var d = 0.0
      for ((j, g) in data.groups.withIndex()) {
        // A subject censored at u still counts as at risk at u, so censoring at a tied time is
        // taken to come after the events.
        atRisk[j] = g.time.count { it >= u }.toDouble()
        n += atRisk[j]
        d += g.time.indices.count { g.time[it] == u && g.event[it] }.toDouble()
      }
      // The d events at u are shared out in proportion to each group's number at risk.
      for (j in 0 until k) expected[j] += atRisk[j] * d / n
      // with a single subject at risk the hypergeometric factor divides by zero, so it adds no variance
      if (n > 1.0) {
        // Hypergeometric variance factor, for example n = 10 and d = 2 gives 2 * 8 / 9 ≈ 1.78.
        val w = d * (n - d) / (n - 1.0)
        for (j in 0 until k) for (l in 0 until k) {
          val delta = if (j == l) 1.0 else 0.0
          v[j][l] += w * (atRisk[j] / n) * (delta - atRisk[l] / n)
        }
      }
    }

    // groups without variance are left out, and the degrees of freedom count only the used groups
    val used = (0 until k).filter { v[it][it] > 0.0 }
    if (used.size < 2) fail(TooFewGroups, "fewer than 2 groups at risk at an event time")
    // O - E sums to zero over the groups and each row of V sums to zero, so the full matrix is
    // singular. Dropping one used group leaves an invertible system with the same statistic.
    val keep = used.dropLast(1)
    val diff = DoubleArray(keep.size) { observed[keep[it]] - expected[keep[it]] }
    val matrix = Array(keep.size) { i -> DoubleArray(keep.size) { j -> v[keep[i]][keep[j]] } }
    // The copy is needed because solve overwrites its right-hand side, and diff is still used for
    // the quadratic form below.
    val solution = solve(matrix, diff.copyOf())
    val chi = diff.indices.sumOf { diff[it] * solution[it] }
    // The degrees of freedom come from the used groups, not from k, so a group with no variance
    // does not add one.
    val df = used.size - 1

    return LogRankResult(
      chiSquared = chi,
      df = df,
      pValue = ChiSquaredDistribution.of(df.toDouble()).survivalProbability(chi),
      groups = data.groups.mapIndexed { j, g ->
        LogRankGroup(g.label, g.time.size, observed[j], expected[j])
      },
      excluded = data.excluded,
      timesMerged = data.timesMerged,
      method = "log_rank",
    )
  }

  private fun curve(g: SurvivalGroup, z: Double): KmCurve {
    val times = g.time.distinct().sorted()
    var surv = 1.0
    var greenwood = 0.0
    val steps = times.map { u ->
      val nRisk = g.time.count { it >= u }
      val nEvent = g.time.indices.count { g.time[it] == u && g.event[it] }
      val nCensor = g.time.count { it == u } - nEvent
      // Times with only censoring multiply by 1, yet they still appear as steps.
      surv *= 1.0 - nEvent.toDouble() / nRisk
      greenwood += if (nEvent == nRisk) {
        Double.POSITIVE_INFINITY // every remaining one had the event, the variance term divides by zero
      } else {
        nEvent.toDouble() / (nRisk.toDouble() * (nRisk - nEvent))
      }
      val se = sqrt(greenwood)
      // Once greenwood is infinite it stays infinite, so every later step has no interval. With
      // surv at 0 the log interval is undefined as well.
      if (se.isInfinite() || surv == 0.0) {
        KmStep(u, nRisk, nEvent, nCensor, surv, null, null, null)
      } else {
        // Greenwood's sum is the variance of log S. For surv 0.8, se 0.1 and z 1.96 this gives
        // about 0.658 to 0.973, and the upper bound is capped at 1.
        KmStep(u, nRisk, nEvent, nCensor, surv, se,
          lower = surv * exp(-z * se),
          upper = min(1.0, surv * exp(z * se)),
        )
      }
    }
    return KmCurve(
      group = g.label,
      n = g.time.size,
      events = g.event.count { it },
      steps = steps,
      median = quantileTime(steps.map { it.time }.toDoubleArray(), steps.map { it.surv }.toDoubleArray()),
      medianLower = quantileTime(steps.map { it.time }.toDoubleArray(), steps.map { it.lower ?: Double.NaN }.toDoubleArray()),
      medianUpper = quantileTime(steps.map { it.time }.toDoubleArray(), steps.map { it.upper ?: Double.NaN }.toDoubleArray()),
    )
  }

  /**
   * First time at which [values] falls to [level] or below; where the curve lies on [level] (within rounding),
   * the midpoint between that time and the time it first drops below [level].
   * `null` if [values] never reaches [level].
   */
  internal fun quantileTime(times: DoubleArray, values: DoubleArray, level: Double = 0.5): Double? {
    val start = values.indices.firstOrNull {
      !values[it].isNaN() && values[it] <= level + QUANTILE_TOLERANCE
    } ?: return null
    if (abs(values[start] - level) >= QUANTILE_TOLERANCE) return times[start]
    val drop = (start + 1 until values.size).firstOrNull {
      !values[it].isNaN() && values[it] < level - QUANTILE_TOLERANCE
    }
    // For times 1..5 and values 1, 0.75, 0.5, 0.5, 0.25, start is time 3, the drop is at time 5,
    // and the result is 4.
    return if (drop == null) times[start] else (times[start] + times[drop]) / 2.0
  }

  // survivor values that differ from the level by less than this count as lying on it
  private val QUANTILE_TOLERANCE = sqrt(1.0.ulp)

  private class SurvivalGroup(val label: String, val time: DoubleArray, val event: BooleanArray)
  private class SurvivalData(val groups: List<SurvivalGroup>, val excluded: Int, val timesMerged: Int)

  private fun clean(time: DoubleArray, status: DoubleArray, groups: List<String>): SurvivalData {
    if (time.size != status.size || time.size != groups.size) {
      fail(
        UnequalPairs,
        "${time.size} times, ${status.size} statuses, ${groups.size} group labels",
      )
    }
    // LinkedHashMap keeps the groups in the order of their first row.
    val times = LinkedHashMap<String, MutableList<Double>>()
    val events = HashMap<String, MutableList<Boolean>>()
    var excluded = 0
    for (i in time.indices) {
      val t = time[i]
      val s = status[i]
      if (t.isNaN() || s.isNaN()) {
        excluded++
        continue
      }
      // NaN rows are only counted as excluded, but an infinite or negative time fails the whole
      // call.
      if (t.isInfinite() || t < 0.0) fail(InvalidValue, "time $t (times must be 0 or more)")
      if (s != 0.0 && s != 1.0) fail(InvalidValue, "status $s (0 = censored, 1 = event)")
      times.getOrPut(groups[i]) { mutableListOf() } += t + 0.0 // -0.0 becomes 0.0, so that both are one time
      events.getOrPut(groups[i]) { mutableListOf() } += (s == 1.0)
    }
    if (times.isEmpty()) fail(TooFewValues, "no complete row")
    // times within rounding error of each other would otherwise become separate survival steps
    val merged = mergeNearTies(times.values.flatten())
    return SurvivalData(
      groups = times.map { (label, t) ->
        SurvivalGroup(
          label = label,
          time = DoubleArray(t.size) { merged[t[it]] ?: t[it] }, // merged onto the smallest time of its block
          event = events.getValue(label).toBooleanArray(),
        )
      },
      excluded = excluded,
      timesMerged = times.values.sumOf { list -> list.count { it in merged } },
    )
  }

  /**
   * Maps every time that lies within the reach of rounding error of its left-hand neighbour to the smallest time of its block (single linkage).
   * A difference smaller than `sqrt(ulp(1.0))` times the larger of 1 and the mean time counts as rounding error.
   */
  private fun mergeNearTies(times: List<Double>): Map<Double, Double> {
    val distinct = times.distinct().sorted()
    // With a mean time of 100 the limit is about 1.49e-8 * 100 ≈ 1.5e-6.
    val limit = sqrt(1.0.ulp) * max(1.0, Descriptive.mean(distinct.toDoubleArray()))
    val merged = HashMap<Double, Double>()
    for (i in 1 until distinct.size) {
      // Each difference is taken between adjacent distinct times, so a chain of close times can
      // span more than limit in total.
      if (distinct[i] - distinct[i - 1] < limit) merged[distinct[i]] = merged[distinct[i - 1]] ?: distinct[i - 1]
    }
    return merged
  }

  /** Solves a x = b by Gaussian elimination with partial pivoting and back substitution; [a] and [b] are overwritten. */
  private fun solve(a: Array<DoubleArray>, b: DoubleArray): DoubleArray {
    val n = b.size
    for (c in 0 until n) {
      val p = (c until n).maxBy { abs(a[it][c]) }
      if (p != c) {
        // Swaps the rows, because also assigns a[p] only after a[p] has been read.
        a[c] = a[p].also { a[p] = a[c] }
        b[c] = b[p].also { b[p] = b[c] }
      }
      for (r in c + 1 until n) {
        val f = a[r][c] / a[c][c]
        for (j in c until n) a[r][j] -= f * a[c][j]
        b[r] -= f * b[c]
      }
    }
    val x = DoubleArray(n)
    for (r in n - 1 downTo 0) {
      var s = b[r]
      for (j in r + 1 until n) s -= a[r][j] * x[j]
      x[r] = s / a[r][r]
    }
    return x
  }
}
