package com.bradania.bench.stats

import org.apache.commons.statistics.distribution.FDistribution
import org.apache.commons.statistics.distribution.TDistribution
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Ordinary least squares, for regressing a benchmark onto a complexity model.
 * Pure and synchronous.
 *
 * Two fits are provided:
 * - [fit] estimates the slope AND the intercept.
 * - [throughOrigin] forces the line through zero: cost(n = 0) = 0, and only the
 *   slope is estimated.
 *
 * "Linear" here means linear in the coefficients: regressing on log(n) gives a
 * logarithmic model. [bands] evaluates the confidence and prediction bands of
 * either fit as [RegressionBandPoint]s for a plot to draw.
 */
object LinearRegression {

    /** The method identifier carried by a [fit] result. */
    const val METHOD = "least_squares_line"

    /** The method identifier carried by a [throughOrigin] result. */
    const val METHOD_ORIGIN = "least_squares_line_through_origin"

    /**
     * SS_residual <= PERFECT_FIT * SS_total is a line with NOTHING left to attribute
     * to anything and so with NOTHING left to test.
     */
    const val PERFECT_FIT = 1e-24

    /**
     * Least squares of [y] on [x]. Pairs with a NaN are dropped; an infinite
     * value is an error.
     */
    fun fit(x: DoubleArray, y: DoubleArray, confidence: Double = 0.95): LinearRegressionResult {
        checkConfLevel(confidence)
        val kept = pairs(x, y)
        val xs = kept.x
        val ys = kept.y
        val n = xs.size
        // a line through two points leaves df = 0 and no residual to test
        if (n < 3) {
            fail(
                StatsException.Reason.TooFewValues,
                "a line through $n points leaves no residual degrees of freedom",
            )
        }
        // Exact equality is enough: any difference makes sxx positive, so the slope division below
        // never divides by zero.
        if (xs.all { it == xs[0] }) {
            fail(
                StatsException.Reason.ZeroVariance,
                "every x is the same: the slope is not defined",
            )
        }
        // Every y equal gives syy = 0, which the perfect-fit test below would also reject; this
        // check reports the plainer cause first.
        if (ys.all { it == ys[0] }) {
            fail(StatsException.Reason.ZeroVariance, "every y is the same")
        }

        val xm = Descriptive.mean(xs)
        val ym = Descriptive.mean(ys)
        var sxx = 0.0
        var sxy = 0.0
        var syy = 0.0
        for (i in 0 until n) {
            val dx = xs[i] - xm
            val dy = ys[i] - ym
            sxx += dx * dx
            sxy += dx * dy
            syy += dy * dy
        }

        val slope = sxy / sxx
        val intercept = ym - slope * xm

        // Residuals in centered form, without the back-substituted intercept.
        var sse = 0.0
        for (i in 0 until n) {
            val e = ys[i] - ym - slope * (xs[i] - xm)
            sse += e * e
        }
        // The cut is relative to the spread of y about its mean, so the same shape of data gives
        // the same verdict at any scale. For x = 1, 2, 3 and y = 2, 4, 7: slope = 5 / 2 = 2.5,
        // intercept = 13/3 - 5 = -2/3, sse = 1/6, syy = 38/3, and the fit passes.
        if (sse <= PERFECT_FIT * syy) {
            fail(
                StatsException.Reason.ZeroVariance,
                "every point is on the line: no residual spread",
            )
        }

        val df = n - 2
        val s2 = sse / df
        val s = sqrt(s2)
        // model sum of squares: b1^2 * Sxx
        val ssr = slope * slope * sxx
        val rSquared = ssr / (ssr + sse)
        // Since ssr + sse equals syy, this is 1 - (1 - R²)(n - 1) / df; with n = 3 the factor is 2
        // and the value can go negative.
        val adjustedRSquared = 1 - sse / (ssr + sse) * (n - 1).toDouble() / df
        // one predictor: the F-test is the t-test in disguise (t^2 = F)
        val fStat = ssr / (s * s)
        val t = TDistribution.of(df.toDouble())
        // The upper-tail quantile for a two-sided interval: confidence 0.95 takes 0.025 per tail,
        // and with df = 3 this is about 3.182.
        val q = t.inverseSurvivalProbability((1 - confidence) / 2)

        fun coef(estimate: Double, se: Double): RegressionCoefficient {
            val tValue = estimate / se
            return RegressionCoefficient(
                estimate = estimate,
                se = se,
                t = tValue,
                p = 2 * t.survivalProbability(abs(tValue)),
                ciLow = estimate - q * se,
                ciHigh = estimate + q * se,
            )
        }

        return LinearRegressionResult(
            method = METHOD,
            n = n,
            excluded = kept.excluded,
            df = df,
            intercept = coef(intercept, s * sqrt(1.0 / n + xm * xm / sxx)),
            slope = coef(slope, s / sqrt(sxx)),
            sigma = s,
            rSquared = rSquared,
            adjustedRSquared = adjustedRSquared,
            f = fStat,
            fP = FDistribution.of(1.0, df.toDouble()).survivalProbability(fStat),
            confidence = confidence,
            xMean = xm,
            xSumSquares = sxx,
        )
    }

    /**
     * The confidence and prediction bands of [fit] at its own confidence level,
     * evaluated on [at]. The leverage term makes the bands narrowest at the mean
     * of x.
     */
    fun bands(fit: LinearRegressionResult, at: DoubleArray): List<RegressionBandPoint> {
        val t = TDistribution.of(fit.df.toDouble())
        val q = t.inverseSurvivalProbability((1 - fit.confidence) / 2)
        // The result does not carry the mean of y, so it is rebuilt from the fitted line at xMean,
        // which it always passes through.
        val ym = fit.intercept.estimate + fit.slope.estimate * fit.xMean

        return at.map { x0 ->
            val dx = x0 - fit.xMean
            val y0 = ym + fit.slope.estimate * dx
            // For a prediction interval, include sigma^2 for new observation variance
            // Mean CI = y0 +/- t_{alpha/2} * s * sqrt(1/N + (x0 - xbar)^2 / Sxx)
            // Prediction CI = y0 +/- t_{alpha/2} * s * sqrt(1 + 1/N + (x0 - xbar)^2 / Sxx)
            val seMean = fit.sigma * sqrt(1.0 / fit.n + dx * dx / fit.xSumSquares)
            val sePred = fit.sigma * sqrt(1 + (1.0 / fit.n + dx * dx / fit.xSumSquares))
            RegressionBandPoint(
                x = x0,
                fit = y0,
                confLow = y0 - q * seMean,
                confHigh = y0 + q * seMean,
                predLow = y0 - q * sePred,
                predHigh = y0 + q * sePred,
            )
        }
    }

    /**
     * Least squares of [y] on [x] with the line forced through zero.
     *
     * There is no intercept to spend a degree of freedom on: df = n - 1.
     *
     * - R² is the uncentered SS_model / (SS_model + SS_residual).
     * - Adjusted R² uses n / df rather than (n - 1) / df, and can go negative.
     * - The centered R², 1 - SS_residual / (sum of squares about the mean of y),
     *   is null when every y is the same.
     */
    fun throughOrigin(x: DoubleArray, y: DoubleArray, confidence: Double = 0.95): OriginLineResult {
        checkConfLevel(confidence)
        val kept = pairs(x, y)
        val xs = kept.x
        val ys = kept.y
        val n = xs.size
        // One point already leaves df = n - 1 = 0, so at least two are needed.
        if (n < 2) {
            fail(
                StatsException.Reason.TooFewValues,
                "a line from the origin through $n point(s) leaves no residual degrees of freedom",
            )
        }
        var sxx = 0.0
        for (x0 in xs) sxx += x0 * x0
        var syy = 0.0
        for (y0 in ys) syy += y0 * y0
        // Zero only when every x is 0, since this sum is not centered.
        if (sxx == 0.0) {
            fail(
                StatsException.Reason.ZeroVariance,
                "every x is 0: the slope is not defined",
            )
        }
        var sxy = 0.0
        for (i in 0 until n) sxy += xs[i] * ys[i]

        val slope = sxy / sxx
        // every difference against the FITTED values, never a recomputed mean
        var sse = 0.0
        for (i in 0 until n) {
            val e = ys[i] - slope * xs[i]
            sse += e * e
        }
        // Here syy is the uncentered sum of y², matching the uncentered R² of this fit rather than
        // the spread about the mean.
        if (sse <= PERFECT_FIT * syy) {
            fail(
                StatsException.Reason.ZeroVariance,
                "every point is on the line: no residual spread",
            )
        }

        val df = n - 1
        val s2 = sse / df
        val s = sqrt(s2)
        val t = TDistribution.of(df.toDouble())
        val q = t.inverseSurvivalProbability((1 - confidence) / 2)
        val se = s / sqrt(sxx)
        val tValue = slope / se
        val mss = slope * slope * sxx
        // Equals tValue², so fPValue matches the slope's two-sided pValue.
        val fStat = mss / (s * s)

        // sum of squares about the mean of y, for the centered R²
        val sumSqDev = Descriptive.sumSquaredDeviations(ys, Descriptive.mean(ys))

        return OriginLineResult(
            method = METHOD_ORIGIN,
            n = n,
            excluded = kept.excluded,
            df = df,
            slope = RegressionCoefficient(
                estimate = slope,
                se = se,
                t = tValue,
                p = 2 * t.survivalProbability(abs(tValue)),
                ciLow = slope - q * se,
                ciHigh = slope + q * se,
            ),
            sigma = s,
            rSquared = mss / (mss + sse),
            adjustedRSquared = 1 - sse / (mss + sse) * n.toDouble() / df,
            rSquaredAboutMean = if (ys.all { it == ys[0] }) null else 1 - sse / sumSqDev,
            f = fStat,
            fP = FDistribution.of(1.0, df.toDouble()).survivalProbability(fStat),
            confidence = confidence,
            xSquares = sxx,
        )
    }

    /** The mean function and its bands at the fit's own confidence level, on the same grounds as [bands]. */
    fun bands(fit: OriginLineResult, at: DoubleArray): List<RegressionBandPoint> {
        val t = TDistribution.of(fit.df.toDouble())
        val q = t.inverseSurvivalProbability((1 - fit.confidence) / 2)

        return at.map { x0 ->
            val y0 = fit.slope.estimate * x0
            // Through the origin the leverage is x0^2 / Sxx.
            // For a prediction interval, include sigma^2 for new observation variance
            // Prediction CI = y0 +/- t_{alpha/2} * s * sqrt(1 + x0^2 / Sxx)
            val seMean = fit.sigma * sqrt(x0 * x0 / fit.xSquares)
            val sePred = fit.sigma * sqrt(1 + x0 * x0 / fit.xSquares)
            RegressionBandPoint(
                x = x0,
                fit = y0,
                confLow = y0 - q * seMean,
                confHigh = y0 + q * seMean,
                predLow = y0 - q * sePred,
                predHigh = y0 + q * sePred,
            )
        }
    }

    /**
     * NaN is missing, infinity is an error. A missing measurement drops only its
     * own pair, and the number of dropped pairs is returned with the rest.
     */
    private fun pairs(x: DoubleArray, y: DoubleArray): Pairs {
        if (x.size != y.size) {
            fail(
                StatsException.Reason.UnequalPairs,
                "x (${x.size}) and y (${y.size}) must have the same length",
            )
        }
        val keep = x.indices.filter { !x[it].isNaN() && !y[it].isNaN() }
        val xs = DoubleArray(keep.size) { x[keep[it]] }
        val ys = DoubleArray(keep.size) { y[keep[it]] }
        // Infinity is checked only after the NaN filter, so an infinite value paired with a NaN is
        // dropped as missing rather than rejected.
        if (xs.any { it.isInfinite() } || ys.any { it.isInfinite() }) {
            fail(StatsException.Reason.InvalidValue, "an infinite value")
        }
        // The count of dropped pairs is the input length minus the kept length, so a pair with two
        // NaNs counts once.
        return Pairs(xs, ys, x.size - keep.size)
    }

    private data class Pairs(val x: DoubleArray, val y: DoubleArray, val excluded: Int)
}
