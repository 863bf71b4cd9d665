package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Dunnett's test: every treatment group against a control group, with a
 * common critical value shared by all comparisons.
 *
 * The pooled within-group mean square estimates the common σ² and has
 * N − k degrees of freedom. For a treatment `i`:
 *
 * ```
 * t_i = (x̄_i − x̄_control) ÷ ( σ̂ × sqrt(1 ÷ n_i + 1 ÷ n_control) )
 * ```
 *
 * The comparisons are correlated because all use the control. The critical
 * value and the per-comparison `p` come from [DunnettDistribution] with
 *
 * ```
 * λ_i = sqrt( n_i ÷ (n_i + n_control) )
 * ```
 */
object Dunnett {

    const val METHOD = "dunnett_two_sided"

    /**
     * Dunnett's two‑sided test of every other group in [values] against the [control] group.
     *
     * @param values per-observation measurements; may contain [Double.NaN]
     *   (ignored).
     * @param groups per-observation group labels; must align with [values].
     * @param control the label of the control group. It must be one
     *   of the [groups].
     * @param confidence confidence level for the two-sided intervals.
     * @throws IllegalArgumentException when [values] and [groups] differ in length
     *   or the control is not one of the groups.
     * @throws StatsException when the control has no values, there is no treatment
     *   group, no residual degrees of freedom are left, or every group is constant.
     */
    fun test(
        values: DoubleArray,
        groups: List<String>,
        control: String,
        confidence: Double = 0.95,
    ): DunnettResult {
        require(groups.size == values.size) {
            "values (${values.size}) and groups (${groups.size}) must have the same length"
        }
        require(control in groups) { "the control \"$control\" is not one of the groups" }
        checkConfLevel(confidence)
        // labels are built from the same non-NaN indices, so labels[i] must stay paired with y[i].
        val keep = values.indices.filter { !values[it].isNaN() }
        val (y, excluded) = clean(values)
        val labels = keep.map { groups[it] }

        val grouped = labels.distinct().associateWith { level ->
            y.filterIndexed { index, _ -> labels[index] == level }.toDoubleArray()
        }
        // The control can pass the check above yet be absent here when every one of its values is
        // NaN.
        val control0 = grouped[control] ?: fail(StatsException.Reason.TooFewValues, "the control \"$control\" has no values")
        val treatment = grouped.keys.filter { it != control }
        if (treatment.isEmpty()) {
            fail(StatsException.Reason.TooFewGroups, "Dunnett needs a treatment besides the control")
        }
        // Residual degrees of freedom are N − k. For example, three groups of 4 values give 12 − 3
        // = 9.
        val df = y.size - grouped.size
        if (df <= 0) {
            fail(
                StatsException.Reason.TooFewValues,
                "one value per group leaves no residual degrees of freedom",
            )
        }

        val mean = grouped.mapValues { Descriptive.mean(it.value) }
        var within = 0.0
        for ((g, x) in grouped) within += Descriptive.sumSquaredDeviations(x, mean.getValue(g))
        val sigma = sqrt(within / df)
        // This can only hold when every group has zero spread, so sigma is 0 and every t would
        // divide by zero. x[0] exists because each group has at least one value.
        if (grouped.values.all { x -> x.all { it == x[0] } }) {
            fail(StatsException.Reason.ZeroVariance, "every group's values are all the same")
        }

        val n0 = control0.size
        // lambda is indexed in treatment order, which the rows below also follow. For example, ni
        // = 6 and n0 = 10 give sqrt(6 ÷ 16) ≈ 0.612.
        val lambda = DoubleArray(treatment.size) { i ->
            val ni = grouped.getValue(treatment[i]).size
            sqrt(ni.toDouble() / (ni + n0))
        }
        // The tail area is 1 − confidence, so 0.95 gives 0.05.
        val crit = DunnettDistribution.criticalValue(1 - confidence, lambda, df.toDouble())

        // Each p is two-sided because it is taken at |t|.
        val rows = treatment.map { level ->
            val ni = grouped.getValue(level).size
            val diff = mean.getValue(level) - mean.getValue(control)
            val se = sigma * sqrt(1.0 / ni + 1.0 / n0)
            val t = diff / se
            DunnettComparison(
                group = level,
                n = ni,
                diff = diff,
                se = se,
                t = t,
                p = DunnettDistribution.tail(abs(t), lambda, df.toDouble()),
                ciLow = diff - crit * se,
                ciHigh = diff + crit * se,
            )
        }
        return DunnettResult(Dunnett.METHOD, control, n0, y.size, excluded, df, sigma, confidence, crit, rows)
    }
}
