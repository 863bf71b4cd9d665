package com.bradania.bench.stats

import org.apache.commons.statistics.distribution.ContinuousDistribution
import org.apache.commons.statistics.distribution.NormalDistribution
import org.apache.commons.statistics.distribution.TDistribution
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The **studentized range** distribution of `Q = R / S`. `R` is the range (max − min) of
 * `groups` independent standard normals. `S = χ_df/√df` is independent of `R`. With
 * `df = ∞`, `Q` is the range itself.
 *
 * `cdf` and `sf` integrate the range probabilities at `q·s` against the density of `S`
 * with adaptive Gauss-Legendre quadrature. `quantile` and `inverseSf` invert them with a
 * secant solver that keeps a bracket, working on the log of the probability.
 *
 * Requires `groups ≥ 2` and `df ≥ 2`.
 */
public class StudentizedRange(public val groups: Int, public val df: Double) {
    init {
        require(groups >= 2) { "the studentized range needs at least 2 groups, got $groups" }
        require(df >= 2.0) { "the studentized range needs df ≥ 2, got $df" }
    }

    /**
     * Exponent `groups − 1`, z-panel width, z grid, s window of the outer integral and the
     * log-density of `S` at its mode.
     */
    private val m = groups - 1
    /**
     * Many groups get narrower panels: groups = 80 gives 0.5, groups ≤ 20 gives 1, i.e. 18 panels
     * and 360 nodes.
     */
    private val zPanel: Double = Z_PANEL * kotlin.math.min(1.0, kotlin.math.sqrt(20.0 / groups))
    private val grid = Nodes(-Z_EDGE, Z_EDGE, zPanel)
    /**
     * Null only for infinite df, where outer returns before any sRange!! is reached.
     */
    private val sRange: DoubleArray? = if (df.isInfinite()) null else chiRange()
    /**
     * Scaling by the mode's log-density keeps chi(s) ≤ 1, so exp neither overflows nor underflows
     * near the mode for large df.
     */
    private val logTop = if (df.isInfinite()) 0.0 else logChi(sqrt((df - 1) / df))

    /** Normalising constant of the s-density over `sRange`, computed lazily. */
    private val chiMass by lazy { integrate(sRange!![0], sRange[1], ::chi) }

    /** `Pr(Q ≤ q)`. */
    fun cdf(q: Double): Double = when {
        q.isNaN() -> Double.NaN
        q <= 0.0 -> 0.0
        q == kotlin.Double.POSITIVE_INFINITY -> 1.0
        else -> outer(q, upper = false)
    }

    /** `Pr(Q > q)`. */
    fun sf(q: Double): Double = when {
        q.isNaN() -> Double.NaN
        q <= 0.0 -> 1.0
        q == kotlin.Double.POSITIVE_INFINITY -> 0.0
        else -> outer(q, upper = true)
    }

    /** The `q` with `cdf(q) = p`; the upper half is solved on `sf`. */
    fun quantile(p: Double): Double {
        require(p in 0.0..1.0) { "a probability, got $p" }
        if (p == 0.0) return 0.0
        if (p == 1.0) return kotlin.Double.POSITIVE_INFINITY
        // Probabilities from one half upward are solved on the complement, so the log stays
        // accurate for tails near 1.
        return if (p >= 0.5) solve(1 - p, upper = true) else solve(p, upper = false)
    }

    /** The `q` with `sf(q) = alpha`; the lower half is solved on `cdf`. */
    fun inverseSf(alpha: Double): Double {
        require(alpha in 0.0..1.0) { "a probability, got $alpha" }
        if (alpha == 0.0) return kotlin.Double.POSITIVE_INFINITY
        if (alpha == 1.0) return 0.0
        return if (alpha <= 0.5) solve(alpha, upper = true) else solve(1 - alpha, upper = false)
    }

    /**
     * `Pr(max − min ≤ c)` of `groups` standard normals:
     * `groups·∫ φ(z)·(Φ(z+c) − Φ(z))^(groups−1) dz` on the z grid.
     */
    internal fun rangeCdf(c: Double): Double {
        // Also catches NaN, so a NaN width gives 0 here and 1 in rangeSf.
        if (!(c > 0.0)) return 0.0
        if (c >= W_MAX) return 1.0
        val g = grid
        var h = 0.0
        for (j in g.z.indices) {
            val a = g.z[j]
            val b = a + c
            // the normal mass on [a, b], taken from whichever tail keeps it accurate
            val ez = when {
                a >= 0.0 -> g.sf[j] - N01.survivalProbability(b)
                b <= 0.0 -> N01.cumulativeProbability(b) - g.cdf[j]
                else -> 1.0 - N01.survivalProbability(b) - g.cdf[j]
            }
            // A mass that rounds to zero or below adds nothing and keeps every term non-negative.
            if (ez > 0.0) h += g.w[j] * g.phi[j] * (if (m == 1) ez else ez.pow(m))
        }
        // Quadrature rounding can push the sum slightly past 1.
        return kotlin.math.min(1.0, groups * h)
    }

    /** `Pr(max − min > c)` of `groups` standard normals, summed directly from the upper tails. */
    internal fun rangeSf(c: Double): Double {
        if (!(c > 0.0)) return 1.0
        if (c >= W_MAX) return 0.0
        var g = sfSum(grid, c)
        // Only a range c > 3 puts a below −Z_EDGE; c = 40 adds panels over [−27.5, −9].
        val a = -c / 2 - Z_SF_MARGIN
        // extra panels left of the grid when a wide range still reaches them
        if (a < -Z_EDGE) g += sfSum(Nodes(a, -Z_EDGE, zPanel), c)
        return kotlin.math.min(1.0, groups * g)
    }

    private fun sfSum(g: Nodes, c: Double): Double {
        var h = 0.0
        for (j in g.z.indices) {
            val s1 = g.sf[j]
            // r is the normal mass above z + c. The term is the chance that all other groups lie
            // above z without all of them lying in [z, z + c].
            val r = N01.survivalProbability(g.z[j] + c)
            // s1^m − (s1 − r)^m without cancellation
            if (r != 0.0) h += g.w[j] * g.phi[j] * (if (m == 1) r else s1.pow(m) * -expm1(m * ln1p(-r / s1)))
        }
        return h
    }

    /** Log density of `S = χ_df/√df`, up to an additive constant. */
    private fun logChi(s: Double): Double = (df - 1) * ln(s) - df / 2 * (s - 1) * (s + 1)

    /** Window around the mode of the s-density outside which its log drops by more than `CHI_TAIL`. */
    private fun chiRange(): DoubleArray {
        val mode = sqrt((df - 1) / df)
        val floor = logChi(mode) - CHI_TAIL

        var lo = 0.0
        var hi = mode
        // The check stops the bracket once halving can no longer move it. The search starts at 0,
        // where logChi is −∞ for df ≥ 2.
        repeat(200) { // below the mode, log χ increasing
            val mid = 0.5 * (lo + hi)
            if (mid > lo && mid < hi) {
                if (logChi(mid) < floor) lo = mid else hi = mid
            }
        }
        val sLo = lo
        lo = mode
        hi = mode + 1.0 // above the mode, log χ decreasing
        // Ends because logChi falls without bound above the mode.
        while (logChi(hi) > floor) hi *= 2.0
        repeat(200) {
            val mid = 0.5 * (lo + hi)
            if (mid > lo && mid < hi) {
                if (logChi(mid) < floor) hi = mid else lo = mid
            }
        }
        return doubleArrayOf(sLo, hi)
    }

    /** Outer integral over s of the range cdf or sf at `q·s`, normalised by `chiMass`. */
    private fun outer(q: Double, upper: Boolean): Double {
        if (df.isInfinite()) return if (upper) rangeSf(q) else rangeCdf(q)
        val (a, b) = if (upper) upperRange(q) else sRange!!
        val j = integrate(a, b) { s -> chi(s) * (if (upper) rangeSf(q * s) else rangeCdf(q * s)) }
        // The quotient of two quadratures can stray just outside [0, 1].
        return (j / chiMass).coerceIn(0.0, 1.0)
    }

    /** The s-density scaled to 1 at its mode. */
    private fun chi(s: Double): Double = exp(logChi(s) - logTop)

    /**
     * Window of s for the upper tail: on a grid of `RANGE_GRID` points over `(0, sHi]`, where
     * `logChi(s)` plus the log two-group range sf at `q·s` lies within `CHI_TAIL` and the log
     * number of pairs of its maximum.
     */
    private fun upperRange(q: Double): DoubleArray {
        val sHi = sRange!![1]
        val step = sHi / RANGE_GRID
        val logq = DoubleArray(RANGE_GRID) { (it + 1) * step }.map { x -> logChi(x) + logTwoGroupSf(q * x) }
        // Subtracting ln(pairs) widens the window for more groups, e.g. groups = 5 gives 10 pairs
        // and about 2.3 more.
        val threshold = logq.max() - CHI_TAIL - kotlin.math.ln(groups * (groups - 1) / 2.0)
        val i0 = logq.indexOfFirst { it >= threshold }
        val i1 = logq.indexOfLast { it >= threshold }
        // Grid point i sits at (i+1)·step, so the window reaches one step below the first kept
        // point and one step above the last, capped at sHi.
        return doubleArrayOf(i0 * step, kotlin.math.min(sHi, (i1 + 2) * step))
    }

    /** `ln Pr(|Z₁ − Z₂| > p)` for two standard normals, by the tail asymptote once the sf underflows. */
    private fun logTwoGroupSf(p: Double): Double {
        val a = p / sqrt(2.0)
        val b = N01.survivalProbability(a)
        // Uses Pr(Z > a) ≈ φ(a)/a, so ln 2 + ln φ(a) − ln a = ln 2 − a²/2 − ln(a·√(2π)).
        return if (b > 0.0) ln(2 * b) else ln(2.0) - a * a / 2 - ln(a * SQRT_2PI)
    }

    /**
     * Adaptive integration of `f` over `[a, b]`: each piece compares one 20-point
     * Gauss-Legendre rule with the rules on its two halves, and the piece with the largest
     * difference is split until the summed error is small or `MAX_PIECES` is reached.
     */
    private fun integrate(a: Double, b: Double, f: (Double) -> Double): Double {
        fun integrateRule(lo: Double, hi: Double): Double {
            val half = 0.5 * (hi - lo)
            val mid = 0.5 * (hi + lo)
            var sum = 0.0
            for (i in 0 until 20) sum += GaussLegendre.w[i] * f(mid + half * GaussLegendre.x[i])
            return sum * half
        }

        class Piece(val lo: Double, val hi: Double, coarse: Double) {
            val mid = 0.5 * (lo + hi)
            val left = integrateRule(lo, mid)
            val right = integrateRule(mid, hi)
            val value = left + right
            val err = kotlin.math.abs(coarse - value)
        }

        val pieces = ArrayList<Piece>()
        val width = (b - a) / START_PIECES
        repeat(START_PIECES) { i -> // the last piece ends exactly at b
            val lo = a + i * width
            val hi = if (i == START_PIECES - 1) b else a + (i + 1) * width
            pieces += Piece(lo, hi, integrateRule(lo, hi))
        }
        while (true) {
            val value = pieces.sumOf { it.value }
            val err = pieces.sumOf { it.err }
            // With a zero value only a zero error stops early; otherwise the loop ends at
            // MAX_PIECES.
            if (err <= ADAPT_REL * kotlin.math.abs(value) || pieces.size >= MAX_PIECES) return value
            val worst = pieces.maxBy { it.err }
            pieces -= worst
            // Each child reuses its parent's half as its coarse estimate, so a split costs four
            // 20-point rules, not six.
            pieces += Piece(worst.lo, worst.mid, worst.left)
            pieces += Piece(worst.mid, worst.hi, worst.right)
        }
    }

    /**
     * Root of `ln(sf or cdf) = ln p` by a secant method kept inside a bracket, between the
     * two-group quantile and its Bonferroni bound over all pairs.
     */
    private fun solve(p: Double, upper: Boolean): Double {
        // The upper-tail probability that sets the bracket, whichever side is solved.
        val tp = if (upper) p else 1 - p
        val dist: ContinuousDistribution =
            if (df.isInfinite()) N01 else TDistribution.of(df)
        // For two groups Q is √2·|T| with T a Student t on df (the normal when df is infinite), so
        // Pr(Q > q) = 2·Pr(T > q/√2) and this q is the exact quantile.
        val z = sqrt(2.0) * dist.inverseSurvivalProbability(tp / 2) // two-group quantile, a lower bound
        if (groups == 2) return z
        // Pr(Q > q) ≤ pairs·2·Pr(T > q/√2) = groups·(groups−1)·Pr(T > q/√2), so this q has an sf
        // of at most tp and bounds the root from above.
        val dhigh = sqrt(2.0) * dist.inverseSurvivalProbability(tp / (groups.toDouble() * (groups - 1))) // Bonferroni over all pairs
        val logP = kotlin.math.ln(p)

        val f = { q: Double -> ln(if (upper) sf(q) else cdf(q)) - logP }
        var lo = z
        var flo = f(lo)
        var hi = dhigh
        var fhi = f(hi)
        if (flo == 0.0) return lo
        if (fhi == 0.0) return hi
        // Without a sign change the endpoint with the smaller residual is returned.
        if ((flo > 0.0) == (fhi > 0.0)) return if (kotlin.math.abs(flo) < kotlin.math.abs(fhi)) lo else hi
        repeat(MAX_ROOT_STEPS) {
            var x = hi - fhi * (hi - lo) / (fhi - flo)
            // A secant step outside the bracket or NaN falls back to bisection.
            if (!(x > kotlin.math.min(lo, hi)) || !(x < kotlin.math.max(lo, hi))) x = 0.5 * (lo + hi)
            val fx = f(x)
            // Stops once the bracket is within 1e-14 of x relative.
            if (fx == 0.0 || kotlin.math.abs(hi - lo) <= ROOT_REL * x) return x
            // keep the bracket; halve the stale end's value when the same end is kept
            if ((fx > 0.0) != (fhi > 0.0)) { lo = hi; flo = fhi } else flo /= 2.0
            hi = x; fhi = fx
        }
        // After MAX_ROOT_STEPS the latest estimate is returned unconverged.
        return hi
    }

    /**
     * Gauss-Legendre nodes and weights on `[a, b]` in panels of about `panel`, with the
     * standard normal density, cdf and sf at each node.
     */
    private class Nodes(a: Double, b: Double, panel: Double) {
        val z: DoubleArray
        val w: DoubleArray
        val phi: DoubleArray
        val cdf: DoubleArray
        val sf: DoubleArray

        init {
            // The small offset keeps an exact multiple from rounding up to one panel too many,
            // e.g. 18/1 stays 18.
            val count = max(1, ceil((b - a) / panel - 1e-9).toInt())
            val h = (b - a) / count
            val n = 20
            z = DoubleArray(count * n)
            w = DoubleArray(count * n)
            for (p in 0 until count) {
                val mid = a + (p + 0.5) * h
                for (i in 0 until n) {
                    z[p * n + i] = mid + 0.5 * h * GaussLegendre.x[i]
                    w[p * n + i] = 0.5 * h * GaussLegendre.w[i]
                }
            }
            phi = DoubleArray(z.size) { exp(-0.5 * z[it] * z[it]) / SQRT_2PI }
            cdf = DoubleArray(z.size) { N01.cumulativeProbability(z[it]) }
            sf = DoubleArray(z.size) { N01.survivalProbability(z[it]) }
        }
    }

    private companion object {
        /** The standard normal. */
        val N01: NormalDistribution = NormalDistribution.of(0.0, 1.0)
        val SQRT_2PI: Double = sqrt(2.0 * PI)

        /** Half-width of the z grid of the range integrals. */
        const val Z_EDGE = 9.0

        /** How far left of `−w/2` the upper-tail sum reaches. */
        const val Z_SF_MARGIN = 7.5

        /** Panel width of the z grid before scaling by the number of groups. */
        const val Z_PANEL = 1.0

        /** Range width from which the range cdf is taken as 1. */
        const val W_MAX = 60.0

        /** Drop of the log integrand treated as negligible when cutting integration windows. */
        const val CHI_TAIL = 45.0

        /** Pieces the adaptive integration starts with. */
        const val START_PIECES = 2

        /** Points of the grid that narrows the upper-tail window. */
        const val RANGE_GRID = 256

        /** Relative error target of the adaptive integration. */
        const val ADAPT_REL = 1e-12

        /** Most pieces the adaptive integration splits into. */
        const val MAX_PIECES = 400

        /** Relative step at which the root solver stops. */
        const val ROOT_REL = 1e-14

        /** Most steps of the root solver. */
        const val MAX_ROOT_STEPS = 100
    }
}
