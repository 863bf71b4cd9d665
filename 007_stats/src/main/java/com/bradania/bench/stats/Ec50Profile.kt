package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.apache.commons.statistics.distribution.FDistribution
import org.apache.commons.statistics.distribution.TDistribution

/**
 * Profile-likelihood confidence interval for the EC50 of a four-parameter logistic curve
 *
 *   y = c + (d − c) · S,  S(x) = 1 / (1 + e^{b(ln x − θ)}),  θ = ln(EC50).
 *
 * At each fixed θ the slope b is searched numerically (unless [FixedCurve] fixes it) and the
 * plateaux that are not fixed are fitted by least squares. The interval ends where the profile
 * residual sum of squares reaches
 *
 *   RSS(θ) = RSS_min·[1 + F(1 − α; 1, df) / df].
 */
class Ec50Profile(
    private val x: DoubleArray,
    y: DoubleArray,
    private val fixed: FixedCurve,
) {
    private val n: Int = x.size
    private val y: DoubleArray = y
    private val yMean: Double = Descriptive.mean(y)
    private val yc: DoubleArray = DoubleArray(n) { y[it] - yMean }
    private val total: Double = yc.fold(0.0) { acc, v -> acc + v * v }

    /** ln(dose) per point (−∞ for the dose‑0 blank). */
    private val logX: DoubleArray = DoubleArray(n) { ln(x[it]) }
    /**
     * At least two distinct positive doses are needed. With one, gap is 0/0 = NaN. With none,
     * first() throws.
     */
    private val logDoses: List<Double> =
        logX.filterNot { it == Double.NEGATIVE_INFINITY }.distinct().sorted()
    private val range: Double = logDoses.last() - logDoses.first()
    /** Mean spacing between neighbouring distinct log doses. */
    private val gap: Double = range / (logDoses.size - 1)

    /** Bounds of the log-slope search. */
    private val logBMin = ln(0.01 / range)
    /**
     * logBMin makes b·range = 0.01, so the curve is nearly flat across all doses. logBMax makes
     * b·gap = 1000, which is a step.
     */
    private val logBMax = ln(1000 / gap)

    /**
     * The profile (1 − α) CI endpoints in dose units, or a note where an end is unbounded or sits at a tested dose.
     * [le] is the already‑found ln(EC50); [se] its SE (drives the walk step).
     */
    fun interval(
        le: Double,
        se: Double,
        rssMin: Double,
        df: Int,
        confidence: Double,
    ): Ec50Interval {
        // The upper F quantile at 1 − confidence. For confidence 0.95 and df 10, F ≈ 4.96, so
        // critical ≈ 1.496·rssMin.
        val critical = rssMin * (1.0 + FDistribution.of(1.0, df.toDouble())
            .inverseSurvivalProbability(1.0 - confidence) / df)

        val lo = logEndpoint(le, se, critical, side = -1)
        val hi = logEndpoint(le, se, critical, side = +1)
        return Ec50Interval(
            method = "profile_likelihood",
            confidence = confidence,
            low = lo.value,
            high = hi.value,
            lowNote = lo.note,
            highNote = hi.note,
        )
    }

    /** Starting curve (b, c, d, EC50): the grid θ with the lowest held RSS, with its slope and plateaux. */
    fun start(): DoubleArray {
        // θ is sampled every gap/4 from one range below the lowest log dose to one range above the
        // highest. For range 4 and gap 1, that is 48 steps from first − 4 to last + 4.
        val steps = ceil(3.0 * range / (gap / 4.0)).toInt()
        val thetas = (0..steps).map { logDoses.first() - range + it * (3.0 * range / steps) }
        val theta = thetas.minBy { held(it).rss }
        val b = held(theta).b
        val p = plateaus(b, theta)
        return doubleArrayOf(b, p[0], p[1], exp(theta))
    }

    /** Within the wide walk range actually tested for this dataset? */
    fun withinReach(le: Double): Boolean =
        le >= logDoses.first() - REACH && le <= logDoses.last() + REACH

    /** Walk one direction until the profile passes the critical level or the wide range is exhausted. */
    private fun logEndpoint(logEc50: Double, se: Double, critical: Double, side: Int): End {
        val limit = if (side > 0) logDoses.last() + REACH else logDoses.first() - REACH
        // The walk takes at least four samples per dose gap, so a narrow excursion of the profile
        // above critical is less likely to be stepped over.
        val step = minOf(se / 2.0, gap / 4.0)
        // Walk outward until the profile crosses the critical level, or the wide range is exhausted.
        var inside = logEc50
        var outside = 0.0
        while (true) {
            outside = if (side > 0) minOf(inside + step, limit) else maxOf(inside - step, limit)
            // The crossing test runs before the limit test, so a crossing at the limit sample
            // itself is still found.
            if (held(outside).rss > critical) break
            if (outside == limit) return End(null, "not_bounded")
            inside = outside
        }
        // inside is at or below critical and outside is above it, which gives the bracket that
        // crossing needs.
        val root = crossing(inside, outside, critical)
        // A very steep fitted curve whose crossing lies at a tested dose is reported as a step there.
        if (fixed.b == null && abs(held(root).b) * gap > STEP) {
            // The filter skips the blank, whose log is −∞.
            val dose = x.filter { it > 0.0 }.minBy { abs(ln(it) - root) }
            if (abs(ln(dose) - root) < gap / 20.0) return End(dose, "step_at_dose")
        }
        return End(exp(root), null)
    }

    /**
     * Critical log‑dose between the fitted point and first crossing sample: regula falsi with
     * halving of the stale end, and a bisection every third step.
     */
    private fun crossing(inside: Double, outside: Double, critical: Double): Double {
        var a = inside
        var b = outside
        var fa = held(a).rss / critical - 1.0
        var fb = held(b).rss / critical - 1.0
        repeat(MAX_ROOT_STEPS) {
            // The tolerance is absolute near zero and relative once |a| exceeds 1.
            if (abs(b - a) <= ROOT_TOLERANCE * maxOf(1.0, abs(a))) return 0.5 * (a + b)
            // Forcing a bisection on every third step halves the bracket at least once per three
            // evaluations.
            var candidate = if ((it + 1) % 3 == 0) {
                0.5 * (a + b)
            } else {
                // Secant through the two ends. fa ≤ 0 and fb > 0 always hold here, so fb − fa is
                // positive.
                b - fb * (b - a) / (fb - fa)
            }
            // The negated test also catches a NaN candidate, such as one from 0/0 when fa and fb
            // are both zero, and falls back to bisection.
            if (!(candidate > minOf(a, b) && candidate < maxOf(a, b))) {
                candidate = 0.5 * (a + b)
            }
            val fc = held(candidate).rss / critical - 1.0
            if (fc == 0.0) return candidate
            if (fc < 0.0) {
                a = candidate
                fa = fc
                // Halving the stale end's value keeps a one-sided regula falsi from pinning one
                // end while the other barely moves.
                fb /= 2.0
            } else {
                b = candidate
                fb = fc
                fa /= 2.0
            }
        }
        return 0.5 * (a + b)
    }

    /**
     * Best shape at a *fixed* θ = ln(EC50) for the curve family given by [fixed]: the slope is
     * searched unless fixed, and the plateaux that are not fixed are fitted by least squares.
     */
    private fun held(theta: Double): Held {
        val fixedB = fixed.b
        if (fixedB != null) return Held(rss(fixedB, theta), fixedB)
        // With both plateaux free the slope's sign is absorbed by the plateaux; with a plateau
        // fixed, both slope directions are searched.
        val positive = searchSlope(theta, side = +1)
        // With both plateaux free, S(−b) = 1 − S(b) equals the positive-slope curve with c and d
        // swapped, so one sign suffices.
        if (fixed.c == null && fixed.d == null) return positive
        val negative = searchSlope(theta, side = -1)
        return if (negative.rss < positive.rss) negative else positive
    }

    private fun searchSlope(theta: Double, side: Int): Held {
        // The slope is not profiled in closed form. A log-spaced grid brackets the minimum of
        // RSS(b | θ); a golden-section search then refines it.
        var best = 0
        var bestRss = Double.POSITIVE_INFINITY
        val scanStep = (logBMax - logBMin) / (GRID - 1)
        for (g in 0 until GRID) {
            val value = side * exp(logBMin + g * scanStep)
            val r = rss(value, theta)
            if (r < bestRss) { bestRss = r; best = g }
        }
        // The bracket is the grid best's neighbours, clamped at the grid ends.
        var lo = logBMin + max(0, best - 1) * scanStep
        var hi = logBMin + min(GRID - 1, best + 1) * scanStep
        var left = hi - GOLDEN * (hi - lo)
        var right = lo + GOLDEN * (hi - lo)
        var leftRss = rss(side * exp(left), theta)
        var rightRss = rss(side * exp(right), theta)
        while (hi - lo > SLOPE_TOLERANCE) {
            if (leftRss <= rightRss) {
                hi = right
                right = left
                rightRss = leftRss
                left = hi - GOLDEN * (hi - lo)
                leftRss = rss(side * exp(left), theta)
            } else {
                lo = left
                left = right
                leftRss = rightRss
                right = lo + GOLDEN * (hi - lo)
                rightRss = rss(side * exp(right), theta)
            }
        }
        val refined = if (leftRss <= rightRss) Held(leftRss, side * exp(left))
            else Held(rightRss, side * exp(right))
        // Golden section can end worse than the grid point if the bracket missed the true minimum.
        // The grid value is then kept.
        return if (refined.rss <= bestRss) refined else Held(bestRss, side * exp(logBMin + best * scanStep))
    }

    /** Logistic shape 1 / (1 + e^u), u = b(ln x − θ), and its complement, computed without overflow. */
    private fun shape(b: Double, theta: Double): Shape {
        val raw = DoubleArray(n)
        val complement = DoubleArray(n)
        for (i in 0 until n) {
            val u = b * (logX[i] - theta)
            // exp(−|u|) ≤ 1 never overflows. For u = 800, e underflows to 0, so raw = 0 and
            // complement = 1, with no infinity. At the blank, logX = −∞, so u is ±∞ by the slope's
            // sign, and raw becomes exactly 1 or 0.
            val e = exp(-abs(u))
            val small = e / (1.0 + e)
            val large = 1.0 / (1.0 + e)
            raw[i] = if (u >= 0.0) small else large
            complement[i] = if (u >= 0.0) large else small
        }
        return Shape(raw, complement)
    }

    /** RSS of the family's curve at (b, θ): fit the shape's remaining free plateaux by least squares. */
    private fun rss(b: Double, theta: Double): Double {
        val shape = shape(b, theta)
        val c = fixed.c
        val d = fixed.d
        return when {
            // c and d both fixed: y ≈ c + (d − c)·S.
            c != null && d != null -> sumOfSquares { y[it] - c - (d - c) * shape.raw[it] }
            // Only c fixed: fit the multiple of S above c.
            c != null -> multipleLeft(shape.raw, c)
            // Only d fixed: fit the multiple of the complement around d.
            d != null -> multipleLeft(shape.complement, d)
            // Neither fixed: regress centred y on the shape with the smaller sum.
            else -> {
                // Centred, the complement is the exact negative of the centred shape, so the RSS
                // is the same either way. The pick only changes rounding.
                val z = if (shape.raw.sum() < shape.complement.sum()) shape.raw else shape.complement
                val zm = Descriptive.mean(z)
                var szz = 0.0
                var szy = 0.0
                for (i in 0 until n) {
                    szz += (z[i] - zm) * (z[i] - zm)
                    szy += (z[i] - zm) * yc[i]
                }
                // A constant shape over all points explains nothing, so the RSS is the total
                // centred sum of squares.
                if (szz == 0.0) total
                else {
                    val a = szy / szz
                    var sse = 0.0
                    for (i in 0 until n) {
                        val r = yc[i] - a * (z[i] - zm)
                        sse += r * r
                    }
                    sse
                }
            }
        }
    }

    /** RSS of the least-squares fit y ≈ plateau + a*·z. */
    private fun multipleLeft(z: DoubleArray, plateau: Double): Double {
        val a = multiple(z, plateau)
        return sumOfSquares { y[it] - plateau - a * z[it] }
    }

    /** The multiple a* = Σ(y − plateau)z / Σz² around a fixed plateau. */
    private fun multiple(z: DoubleArray, plateau: Double): Double {
        var szz = 0.0
        var szy = 0.0
        for (i in 0 until n) {
            szz += z[i] * z[i]
            szy += z[i] * (y[i] - plateau)
        }
        return if (szz == 0.0) 0.0 else szy / szz
    }

    /** Fitted low/high plateaux at (b, θ): fixed plateaux come back as the fixed value. */
    private fun plateaus(b: Double, theta: Double): DoubleArray {
        val shape = shape(b, theta)
        val c = fixed.c
        val d = fixed.d
        return when {
            c != null && d != null -> doubleArrayOf(c, d)
            c != null -> doubleArrayOf(c, c + multiple(shape.raw, c))
            // y = d + (c − d)(1 − S), so the fitted multiple is c − d.
            d != null -> doubleArrayOf(d + multiple(shape.complement, d), d)
            else -> {
                val zm = Descriptive.mean(shape.raw)
                var szz = 0.0
                var szy = 0.0
                for (i in 0 until n) {
                    szz += (shape.raw[i] - zm) * (shape.raw[i] - zm)
                    szy += (shape.raw[i] - zm) * yc[i]
                }
                val a = if (szz == 0.0) 0.0 else szy / szz
                // base is the fitted value at S = 0, which is c. base + a is the value at S = 1,
                // which is d.
                val base = yMean - a * zm
                doubleArrayOf(base, base + a)
            }
        }
    }

    private inline fun sumOfSquares(value: (Int) -> Double): Double {
        var sum = 0.0
        for (i in 0 until n) {
            val residual = value(i)
            sum += residual * residual
        }
        return sum
    }

    private class Held(val rss: Double, val b: Double)
    private class Shape(val raw: DoubleArray, val complement: DoubleArray)
    private class End(val value: Double?, val note: String?)

    companion object {
        // How far (in ln dose, a factor of 10¹⁰) the EC50 may lie beyond the dataset's dose range
        // before the CI is declared unbounded.
        private val REACH = ln(1e10)

        // Slope × dose spacing above which the fitted curve counts as a step.
        private const val STEP = 30.0

        private const val GRID = 90
        // Golden-section ratio.
        private val GOLDEN = (sqrt(5.0) - 1.0) / 2.0

        /** Wald interval on the log scale, transformed back to dose units. */
        fun wald(le: Double, se: Double, df: Int, confidence: Double): Ec50Interval {
            // The upper quantile at half the tail probability gives a two-sided interval.
            val t = TDistribution.of(df.toDouble())
                .inverseSurvivalProbability((1.0 - confidence) / 2.0)
            val lower = exp(le - t * se)
            val upper = exp(le + t * se)
            // exp underflows to 0 or overflows to ∞ for a very large t·se. Those ends are reported
            // as unbounded.
            val lowerFinite = lower > 0.0
            val upperFinite = upper.isFinite()
            return Ec50Interval(
                method = "wald_log",
                confidence = confidence,
                low = lower.takeIf { lowerFinite },
                high = upper.takeIf { upperFinite },
                lowNote = if (lowerFinite) null else "not_bounded",
                highNote = if (upperFinite) null else "not_bounded",
            )
        }

        private const val SLOPE_TOLERANCE = 1e-8
        private const val ROOT_TOLERANCE = 1e-12
        private const val MAX_ROOT_STEPS = 200
    }
}
