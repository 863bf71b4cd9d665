package com.bradania.bench.stats

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * The nonlinear fit. The four-parameter log-logistic
 *
 *     f(x) = c + (d - c) / (1 + exp(b (ln x - ln e)))
 *
 * with asymptotes `c` and `d`, slope `b`, and log-EC50 `ln e`.
 *
 * Sign convention: at `x = e` the exponent is zero, so `f = (c + d) / 2`. With
 * `b > 0` the curve goes from `d` at low doses to `c` at high doses; `b < 0`
 * runs the other way. Zero dose uses the limit of `b (ln x - ln e)` as `x -> 0`,
 * which is minus infinity when `b > 0`, plus infinity when `b < 0` and zero when
 * `b = 0`.
 *
 * The fit is Levenberg-Marquardt, with each linearised step solved by
 * Householder QR, in the coordinates `[b, c, d, ln e]`. Asymptotes or a slope
 * supplied in [FixedCurve] are held at their values and left out of the fit.
 * Non-convergence is reported as a failure.
 */
object DoseResponse {

    const val METHOD = "four_parameter_log_logistic"
    private const val P = 4
    private const val TOLERANCE = 1e-10
    // Below this relative offset the undamped Gauss-Newton step is tried first.
    private const val GAUSS_NEWTON_ZONE = 1e-3
    private const val MAX_ITERATIONS = 200
    // Largest damping tried before giving up.
    private const val MAX_DAMPING = 1e16

    fun fit(
        dose: DoubleArray,
        response: DoubleArray,
        confidence: Double = 0.95,
        fixed: FixedCurve = FixedCurve(),
    ): DoseResponseResult {
        checkConfLevel(confidence)
        if (dose.size != response.size) {
            fail(
                StatsException.Reason.UnequalPairs,
                "dose (${dose.size}) and response (${response.size}) must have the same length",
            )
        }
        // A pair is dropped when either value is NaN, and excluded counts it; an infinite value
        // fails the fit instead of being dropped.
        val keep = dose.indices.filter { !dose[it].isNaN() && !response[it].isNaN() }
        val x = DoubleArray(keep.size) { dose[keep[it]] }
        val y = DoubleArray(keep.size) { response[keep[it]] }
        if (x.any { it.isInfinite() } || y.any { it.isInfinite() }) {
            fail(StatsException.Reason.InvalidValue, "an infinite value")
        }
        if (x.any { it < 0.0 }) {
            fail(StatsException.Reason.InvalidValue, "a negative dose")
        }
        val n = x.size
        val p = fixed.fitted
        // More observations than parameters: otherwise there is nothing for the
        // residual variance to be taken from.
        if (n <= p) {
            fail(StatsException.Reason.TooFewValues, "$p parameters need at least ${p + 1} values, got $n")
        }
        // As many different doses as fitted parameters, and at least two of them
        // above zero to place the EC50.
        if (x.distinct().size < p) {
            fail(StatsException.Reason.TooFewValues, "a curve with $p fitted parameters needs $p different doses")
        }
        if (x.filter { it > 0.0 }.distinct().size < 2) {
            fail(StatsException.Reason.TooFewValues, "an EC50 needs 2 different doses above 0")
        }
        if (y.all { it == y[0] }) {
            fail(StatsException.Reason.ZeroVariance, "every response is the same")
        }

        val profile = Ec50Profile(x, y, fixed)
        val initial = if (p == P) {
            start(x, y)
        } else {
            profile.start()
        }
        // The optimiser works on ln e rather than e, so the start's e must be above zero.
        var theta = doubleArrayOf(initial[0], initial[1], initial[2], ln(initial[3]))
        // ln e is always fitted. The order of this list fixes the order of the QR columns, of the
        // step vector and of the covariance rows.
        val free = buildList { if (fixed.b == null) add(0); if (fixed.c == null) add(1); if (fixed.d == null) add(2); add(3) }

        // Relative to the total spread of the responses about their mean, not to
        // the residual, so that an interpolating curve is recognised as one.
        val meanY = Descriptive.mean(y)
        val tss = y.sumOf { (it - meanY) * (it - meanY) }
        var current = evaluate(x, theta)
        var r = residuals(y, current.f)
        var rss = sumOfSquares(r)
        // The scales start at zero, so the first iteration sets them to the column norms.
        val damping = DoubleArray(p)
        var lambda = 1e-3
        var iteration = 0
        while (true) {
            if (rss <= 1e-24 * tss) {
                // A curve through every value leaves no residual spread to base
                // standard errors on.
                fail(StatsException.Reason.ZeroVariance, "the curve passes through every value: no residual spread")
            }
            val columns = free.map { current.columns[it] }
            val qr = HouseholderQr(columns)
            val qtr = qr.qtApply(r)
            // How far this linearisation is from the model: the part of the residual
            // it explains, measured against the part it leaves.
            val offset = relativeOffset(qtr, n, p)
            if (offset <= TOLERANCE) {
                break
            }
            // The limit is checked after the convergence test, so a fit that converges on its last
            // allowed step is still accepted.
            if (iteration == MAX_ITERATIONS) {
                fail(StatsException.Reason.NoConvergence, "no convergence in $MAX_ITERATIONS steps")
            }
            iteration++
            for (j in 0 until p) {
                // Each column's scale only grows. It is the largest norm seen for that column over
                // all iterations, so the damping never weakens when a column shrinks.
                damping[j] = max(damping[j], norm(columns[j]))
            }
            var stepped = false
            // Close to convergence the undamped Gauss-Newton step is tried first.
            if (offset <= GAUSS_NEWTON_ZONE) {
                val trial = shifted(theta, free, qr.solveR(qtr))
                val model = evaluateOrNull(x, trial)
                if (model != null) {
                    val trialResiduals = residuals(y, model.f)
                    val trialRss = sumOfSquares(trialResiduals)
                    // The slack accepts a step that changes the residual only at
                    // rounding level.
                    if (trialRss <= rss * (1 + 1e-12)) {
                        theta = trial
                        current = model
                        r = trialResiduals
                        rss = trialRss
                        stepped = true
                    }
                }
            }
            while (!stepped) {
                // Damped step: the system is stacked with rows of sqrt(lambda) times
                // the largest norm seen so far for each parameter's column.
                val root = sqrt(lambda)
                val augmented = List(p) { j ->
                    DoubleArray(n + p).also { column ->
                        columns[j].copyInto(column)
                        // A column that has always been zero still gets a nonzero damping row,
                        // which keeps the augmented system full rank.
                        column[n + j] = root * if (damping[j] > 0.0) damping[j] else 1.0
                    }
                }
                val augmentedR = DoubleArray(n + p)
                // The damping rows have a zero target. The solve then minimises |J delta - r|^2 +
                // lambda |D delta|^2.
                r.copyInto(augmentedR)
                val trial = shifted(theta, free, HouseholderQr(augmented).solve(augmentedR))
                val model = evaluateOrNull(x, trial)
                val trialResiduals = model?.let { residuals(y, it.f) }
                // A trial that cannot be evaluated gets NaN. NaN < rss is false, so it counts as a
                // rejected step and lambda grows.
                val trialRss = trialResiduals?.let { sumOfSquares(it) } ?: Double.NaN
                if (trialRss < rss) {
                    theta = trial
                    current = model!!
                    r = trialResiduals!!
                    rss = trialRss
                    // lambda carries over to the next iteration and is floored at 1e-12, so a run
                    // of good steps cannot drive it to zero.
                    lambda = max(lambda / 10, 1e-12)
                    stepped = true
                } else {
                    lambda *= 10
                    if (lambda > MAX_DAMPING) {
                        fail(StatsException.Reason.NoConvergence, "no step lowers the residual")
                    }
                }
            }
        }

        // Standard errors are reported for e itself: the column of `ln e` divided
        // by e is the derivative with respect to e.
        val e = exp(theta[3])
        val finalColumns = free.map { parameter ->
            if (parameter == 3) DoubleArray(n) { current.columns[3][it] / e } else current.columns[parameter]
        }
        val qr = HouseholderQr(finalColumns)
        if (!qr.isFullRank() || !e.isFinite() || e <= 0.0 || !profile.withinReach(theta[3])) {
            // Parameters that the data do not determine are reported as no
            // convergence.
            fail(StatsException.Reason.NoConvergence, "the curve's parameters are not determined by the data")
        }

        val df = n - p
        val sigma = sqrt(rss / df)
        val unscaled = qr.unscaledCovariance()
        // Parameters held fixed keep a null standard error.
        val standardError = arrayOfNulls<Double>(4)
        // The covariance is indexed in free order, not by parameter number.
        free.forEachIndexed { index, parameter -> standardError[parameter] = sigma * sqrt(unscaled[index][index]) }

        // This is SE(e) / e, which is the standard error of ln e by the delta method. The interval
        // functions work on the log scale.
        val se3 = standardError[3]!! / e
        return DoseResponseResult(
            method = METHOD,
            n = n,
            excluded = dose.size - n,
            fixed = fixed,
            df = df,
            b = CurveParameter(theta[0], standardError[0]),
            c = CurveParameter(theta[1], standardError[1]),
            d = CurveParameter(theta[2], standardError[2]),
            e = CurveParameter(e, standardError[3]),
            eInterval = profile.interval(theta[3], se3, rss, df, confidence),
            eWald = Ec50Profile.wald(theta[3], se3, df, confidence),
            sigma = sigma,
            iterations = iteration,
            start = initial.toList(),
        )
    }

    /**
     * A start from a linear fit of `ln((d - y) / (y - c))` against `ln x` over the
     * doses above zero: the slope is `b`, and `ln e` is where the line crosses zero.
     *
     * The asymptotes are padded 5 % beyond the data to keep the logarithm finite.
     */
    fun start(x: DoubleArray, y: DoubleArray): DoubleArray {
        val lo = y.min()
        val hi = y.max()
        val pad = 0.05 * (hi - lo)
        val c0 = lo - pad
        val d0 = hi + pad
        val positive = x.indices.filter { x[it] > 0.0 }
        val lnX = DoubleArray(positive.size) { ln(x[positive[it]]) }
        // Inverting f gives (d - y) / (y - c) = exp(b (ln x - ln e)), so z is linear in ln x. The
        // padding keeps both sides positive. For y in [0, 100], c0 = -5 and d0 = 105. Then y = 50
        // gives z = 0, and y = 0 gives z = ln 21.
        val z = DoubleArray(positive.size) { ln((d0 - y[positive[it]]) / (y[positive[it]] - c0)) }
        val meanX = Descriptive.mean(lnX)
        val meanZ = Descriptive.mean(z)
        var sxx = 0.0
        var sxz = 0.0
        for (k in lnX.indices) {
            sxx += (lnX[k] - meanX) * (lnX[k] - meanX)
            sxz += (lnX[k] - meanX) * (z[k] - meanZ)
        }
        // sxx is zero when the positive doses are all equal. The resulting non-finite slope then
        // falls back below.
        var b0 = sxz / sxx
        // A zero or non-finite slope falls back to a unit slope centred on the
        // mean log dose.
        var ln0 = -(meanZ - b0 * meanX) / b0
        if (b0 == 0.0 || !b0.isFinite() || !ln0.isFinite()) {
            b0 = 1.0
            ln0 = meanX
        }
        // Keep the starting ln e within one log-dose span of the data.
        val lnMin = lnX.min()
        val lnMax = lnX.max()
        val span = lnMax - lnMin
        // With doses 1 and 100, the span is ln 100 and the start e is kept within [0.01, 10000].
        ln0 = ln0.coerceIn(lnMin - span, lnMax + span)
        return doubleArrayOf(b0, c0, d0, exp(ln0))
    }

    internal fun curve(x: Double, b: Double, c: Double, d: Double, lnE: Double): Double {
        val (low, _) = halves(x, b, lnE)
        return c + (d - c) * low
    }

    // The logistic 1 / (1 + exp(u)) and its complement, each evaluated in the
    // direction that cannot overflow. Zero dose takes the limit of u as x -> 0.
    private fun halves(x: Double, b: Double, lnE: Double): Pair<Double, Double> {
        val u = when {
            x > 0.0 -> b * (ln(x) - lnE)
            b > 0.0 -> Double.NEGATIVE_INFINITY
            b < 0.0 -> Double.POSITIVE_INFINITY
            else -> 0.0
        }
        // Each branch exponentiates a non-positive number, so t lies in [0, 1] and nothing
        // overflows. u = 0 gives (0.5, 0.5), and u = +infinity gives (0, 1), so f = c.
        return if (u >= 0.0) {
            val t = exp(-u)
            t / (1 + t) to 1 / (1 + t)
        } else {
            val t = exp(u)
            1 / (1 + t) to t / (1 + t)
        }
    }

    // The model at every dose and its Jacobian by columns:
    //
    //   df/db   = -(d - c) exp(u) L(u)^2 (ln x - ln e)
    //   df/dc   = exp(u) L(u)
    //   df/dd   = L(u)
    //   df/dlnE = (d - c) exp(u) L(u)^2 b
    //
    // with L(u) = 1 / (1 + exp(u)) and u = b (ln x - ln e). At zero dose the
    // slope column is zero.
    private class Model(val f: DoubleArray, val columns: List<DoubleArray>)

    private fun evaluate(x: DoubleArray, theta: DoubleArray): Model {
        val b = theta[0]
        val c = theta[1]
        val d = theta[2]
        val lnE = theta[3]
        val n = x.size
        val f = DoubleArray(n)
        val db = DoubleArray(n)
        val dc = DoubleArray(n)
        val dd = DoubleArray(n)
        val dlnE = DoubleArray(n)
        for (i in 0 until n) {
            // The first value is L(u). The second is exp(u) L(u) = 1 - L(u), so their product is
            // the exp(u) L(u)^2 in the Jacobian.
            val (l, lAsIs) = halves(x[i], b, lnE)
            val ll = l * lAsIs
            f[i] = c + (d - c) * l
            db[i] = if (x[i] > 0.0) -(d - c) * ll * (ln(x[i]) - lnE) else 0.0
            dc[i] = lAsIs
            dd[i] = l
            // At zero dose one half is zero when b is nonzero, and ll is 1/4 when b is zero. In
            // both cases this column is zero there.
            dlnE[i] = (d - c) * ll * b
        }
        return Model(f, listOf(db, dc, dd, dlnE))
    }

    // The model at theta, or null when a parameter or a fitted value is not finite.
    private fun evaluateOrNull(x: DoubleArray, theta: DoubleArray): Model? {
        if (theta.any { !it.isFinite() }) return null
        val model = evaluate(x, theta)
        return model.takeIf { it.f.all(Double::isFinite) }
    }

    /**
     * The part of `Q^T r` the linearised step explains, per parameter, against the
     * part it leaves, per residual degree of freedom.
     */
    private fun relativeOffset(qtr: DoubleArray, n: Int, p: Int): Double {
        var explained = 0.0
        var rest = 0.0
        for (k in 0 until n) {
            if (k < p) explained += qtr[k] * qtr[k] else rest += qtr[k] * qtr[k]
        }
        // The fit has already required n > p, so the divisor n - p is at least 1.
        return sqrt(explained / p) / sqrt(rest / (n - p))
    }

    private fun residuals(y: DoubleArray, f: DoubleArray): DoubleArray =
        DoubleArray(y.size) { y[it] - f[it] }

    private fun sumOfSquares(v: DoubleArray): Double =
        v.sumOf { it * it }

    private fun norm(v: DoubleArray): Double =
        sqrt(sumOfSquares(v))

    private fun shifted(theta: DoubleArray, free: List<Int>, delta: DoubleArray): DoubleArray {
        val result = theta.copyOf()
        // delta is indexed in free order. Fixed parameters keep their values.
        free.forEachIndexed { index, parameter -> result[parameter] += delta[index] }
        return result
    }
}
