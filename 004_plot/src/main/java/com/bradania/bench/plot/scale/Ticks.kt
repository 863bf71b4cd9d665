package com.bradania.bench.plot.scale

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Chooses the extent and the ticks of a plot axis. A limit given for the axis is kept as
 * it is; a free end runs out to the next tick.
 */
public object Ticks {
    private val STEPS: List<Pair<BigDecimal, Double>> =
        listOf(
            BigDecimal("1") to 0.0,
            BigDecimal("2") to 0.05,
            BigDecimal("5") to 0.1,
            BigDecimal("2.5") to 0.4,
        )

    /**
     * 4 and 3 are offered only when an end is pinned. With 0..12 pinned and target 5, step 3 hits
     * both limits with 5 ticks at cost 0.3, while 2.5 stops at 10 and pays 0.6 for the loose top.
     */
    private val STEPS_FIXED: List<Pair<BigDecimal, Double>> =
        STEPS + listOf(BigDecimal("4") to 0.25, BigDecimal("3") to 0.3)

    private const val MOST_TICKS: Int = 500

    /**
     * Beyond this many unnumbered powers, none of them are marked.
     */
    private const val MOST_UNNUMBERED: Int = 40

    /**
     * Chooses the ticks of one axis.
     *
     * On a linear axis [every] sets the distance between two ticks and has to be a number
     * above zero; a log axis rejects it, as its ticks stand at the powers.
     *
     * @param kind how the axis is scaled, a power axis takes its ticks at the powers
     * @param lo the smallest value the axis has to show
     * @param hi the largest value the axis has to show
     * @param fixedMin the lower extent the spec demands, or null when the axis may
     *   start where nice
     * @param fixedMax the upper extent the spec demands, or null when the axis may
     *   end where nice
     * @param includeZero whether a linear extent reaches zero where no limit is given
     * @param target how many ticks the axis would like to stand
     * @param minorTicks whether a base 10 log axis also draws the fine marks between its
     *   powers
     * @param every the distance between two ticks on a linear axis
     * @throws PlotException when the range to show or the spec is invalid
     */
    public fun choose(
        kind: ScaleKind,
        lo: Double,
        hi: Double,
        fixedMin: Double? = null,
        fixedMax: Double? = null,
        includeZero: Boolean = true,
        target: Int = 5,
        minorTicks: Boolean = true,
        every: Double? = null,
    ): AxisTicks {
        if (!lo.isFinite() || !hi.isFinite() || lo > hi) {
            fail(PlotException.Reason.InvalidSpec, "nothing to draw between $lo and $hi")
        }
        // Written as a negated less-than so that equal or NaN limits fail too.
        if (fixedMin != null && fixedMax != null && !(fixedMin < fixedMax)) {
            fail(
                PlotException.Reason.InvalidSpec,
                "the axis minimum $fixedMin is not below its maximum $fixedMax",
            )
        }
        if (every != null) {
            if (kind != ScaleKind.Linear) {
                fail(
                    PlotException.Reason.InvalidSpec,
                    "ticks_every is for linear axes; a ${kind.id} axis has its ticks at the powers",
                )
            }
            if (!every.isFinite() || every <= 0.0) {
                fail(
                    PlotException.Reason.InvalidSpec,
                    "ticks_every has to be a number above zero, not $every",
                )
            }
        }
        return when (kind) {
            ScaleKind.Linear ->
                if (every != null) {
                    // Going through the decimal text keeps 0.1 as exactly 0.1, so ticks come out
                    // as 0.1, 0.2, 0.3.
                    linearEvery(lo, hi, fixedMin, fixedMax, includeZero, BigDecimal(every.toString()))
                } else {
                    // At least two ticks, which also keeps raw and the cost from dividing by zero.
                    linear(lo, hi, fixedMin, fixedMax, includeZero, max(2, target))
                }
            ScaleKind.Log10 -> log(kind, 10, lo, hi, fixedMin, fixedMax, max(2, target), minorTicks)
            ScaleKind.Log2 -> log(kind, 2, lo, hi, fixedMin, fixedMax, max(2, target), false)
        }
    }

    /** The extent from the data and the limits, widened when it would be empty. */
    private fun ends(
        dataLo: Double,
        dataHi: Double,
        fixedMin: Double?,
        fixedMax: Double?,
        includeZero: Boolean,
    ): Pair<Double, Double> {
        // A given limit overrides includeZero on its side.
        var x0 = fixedMin ?: if (includeZero) min(dataLo, 0.0) else dataLo
        var x1 = fixedMax ?: if (includeZero) max(dataHi, 0.0) else dataHi
        if (x0 >= x1) {
            // The widening is a tenth of the end, or 1 at zero, so data 3..3 without zero becomes
            // 2.7..3.3.
            val d = if (x0 == 0.0) 1.0 else abs(x0) * 0.1
            when {
                // A single limit keeps its value and the free side moves away from it. A minimum
                // of 5 against data up to 3 gives 5..5.5.
                fixedMin != null && fixedMax == null -> x1 = x0 + d
                fixedMax != null && fixedMin == null -> x0 = x1 - d
                // Data at zero alone grows only upward, to 0..1.
                x0 == 0.0 && includeZero -> x1 = d
                else -> {
                    x0 -= d
                    x1 += d
                }
            }
        }
        return x0 to x1
    }

    /** Ticks standing a given distance apart. */
    private fun linearEvery(
        dataLo: Double,
        dataHi: Double,
        fixedMin: Double?,
        fixedMax: Double?,
        includeZero: Boolean,
        step: BigDecimal,
    ): AxisTicks {
        val (lo, hi) = ends(dataLo, dataHi, fixedMin, fixedMax, includeZero)
        val every = step.toDouble()
        // Checked first so a tiny step fails with the tick count named, rather than with the
        // fewer-than-two message below.
        if ((hi - lo) / every > MOST_TICKS) {
            fail(
                PlotException.Reason.TooManyTicks,
                "ticks every ${step.toPlainString()} are too many between $lo and $hi",
                "every" to every,
                "count" to ((hi - lo) / every).toLong(),
            )
        }
        // Only one step is tried, so score and target do not sway the outcome. At most 500 steps
        // fit the extent, and rounding the free ends outward leaves at most 502 ticks.
        val best =
            candidate(lo, hi, fixedMin != null, fixedMax != null, step, score = 0.0, target = 1, most = 502)
                ?: fail(
                    PlotException.Reason.InvalidSpec,
                    "ticks every ${step.toPlainString()} leave fewer than two between $lo and $hi",
                )
        return labelled(best)
    }

    /**
     * Nice ticks for a linear axis. Each step of the step list near the wanted distance
     * is scored, and the lowest score wins.
     */
    private fun linear(
        dataLo: Double,
        dataHi: Double,
        fixedMin: Double?,
        fixedMax: Double?,
        includeZero: Boolean,
        target: Int,
    ): AxisTicks {
        val (lo, hi) = ends(dataLo, dataHi, fixedMin, fixedMax, includeZero)
        val raw = (hi - lo) / target
        val k0 = floor(Strict.log10(raw)).toInt()
        var best: Candidate? = null
        // An extent of 0..100 with target 5 gives raw 20 and k0 1. Step 20 draws 6 ticks at cost
        // 0.05 + 1/5 = 0.25, step 25 draws 5 at 0.4, and step 10 draws 11 at 1.2, so 20 wins.
        for (k in (k0 - 1)..(k0 + 1)) {
            for ((mantissa, cost) in if (fixedMin == null && fixedMax == null) STEPS else STEPS_FIXED) {
                val step = mantissa.scaleByPowerOfTen(k)
                val candidate =
                    candidate(lo, hi, fixedMin != null, fixedMax != null, step, score = cost, target = target)
                        ?: continue
                // A later step has to beat the best by more than rounding noise, so on a tie the
                // smaller power and the earlier list entry stay.
                if (best == null || candidate.score < best.score - 1e-12) best = candidate
            }
        }
        return labelled(best ?: fail(PlotException.Reason.InvalidSpec, "no ticks fit between $lo and $hi"))
    }

    /** The linear ticks and labels of one chosen tick distance. */
    private fun labelled(c: Candidate): AxisTicks {
        // Each tick is the step times its whole index, so no drift builds up from adding steps.
        val values = (c.first..c.last).map { c.step.multiply(BigDecimal(it)) }
        val scale = AxisScale(ScaleKind.Linear, c.min, c.max)
        val labels = NumberLabels.linear(values, c.step)
        return AxisTicks(scale, values.zip(labels) { v, label -> Tick(v.toDouble(), label) }, emptyList())
    }

    /**
     * Ticks on a log axis. The powers are numbered with a stride sized against the tick
     * count asked for.
     */
    private fun log(
        kind: ScaleKind,
        base: Int,
        dataLo: Double,
        dataHi: Double,
        fixedMin: Double?,
        fixedMax: Double?,
        target: Int,
        minorTicks: Boolean,
    ): AxisTicks {
        val lo = fixedMin ?: dataLo
        val hi = fixedMax ?: dataHi
        if (lo <= 0.0 || hi <= 0.0) {
            fail(
                PlotException.Reason.InvalidSpec,
                "a ${kind.id} axis cannot show ${minOf(lo, hi)}: only values above zero have a logarithm",
            )
        }
        val eps = 1e-9
        // A pinned end rounds its exponent inward and a free end outward. Free data 3..700 spans
        // 1..1000, while a lower limit of 3 stays at 3 and starts the powers at 10. The eps keeps
        // 1000 on its own power even when its logarithm lands a hair off 3.
        var n0 = if (fixedMin != null) ceil(logExponent(base, lo) - eps).toInt() else floor(logExponent(base, lo) + eps).toInt()
        var n1 = if (fixedMax != null) floor(logExponent(base, hi) + eps).toInt() else ceil(logExponent(base, hi) - eps).toInt()
        // A single power, such as data 100..100, widens to 10..1000.
        if (n0 == n1 && fixedMin == null && fixedMax == null) {
            n0 -= 1
            n1 += 1
        }
        // For a negative n, logPower divides one by a power of 10 or 2. That quotient always
        // terminates, so the exact divide cannot throw.
        val axisMin = fixedMin ?: logPower(base, n0).toDouble()
        var axisMax = fixedMax ?: logPower(base, n1).toDouble()
        // A lower limit above the data, such as 150 against data up to 80, moves a free
        // top up to the next power above the limit.
        if (axisMin >= axisMax) {
            if (fixedMax != null) {
                fail(
                    PlotException.Reason.InvalidSpec,
                    "the axis maximum $axisMax is not above $axisMin",
                )
            }
            n1 = floor(logExponent(base, axisMin) + eps).toInt() + 1
            axisMax = logPower(base, n1).toDouble()
        }
        val scale = AxisScale(kind, axisMin, axisMax)
        // 21 powers with target 5 give a stride of ceil(21 / 7) = 3. Numbered exponents are
        // multiples of the stride, negative ones included.
        val stride = ceil((n1 - n0 + 1).toDouble() / (target + 2)).toInt().coerceAtLeast(1)
        val labels =
            (n0..n1)
                .filter { Math.floorMod(it, stride) == 0 }
                .map { logPower(base, it) }
                .filter { logInside(scale, eps, it) }
        // Fewer than three numbered powers are too few to read, so a base 10 axis numbers
        // the 1, 2 and 5 of each power instead.
        val shown =
            if (labels.size >= 3) {
                labels
            } else if (base == 10) {
                (n0 - 1..n1 + 1)
                    .flatMap { e -> listOf(1, 2, 5).map { logPower(base, e).multiply(BigDecimal(it)) } }
                    .filter { logInside(scale, eps, it) }
            } else {
                // A base 2 axis has no 1, 2, 5 fallback and keeps its few powers.
                labels
            }
        // Reached when pinned limits hold no power, such as 5 to 7 on a base 2 axis.
        if (shown.isEmpty()) {
            fail(
                PlotException.Reason.InvalidSpec,
                "no tick of a ${kind.id} axis lies between $axisMin and $axisMax",
            )
        }
        // Powers left without a number are still marked, unless there are so many of them
        // that they would crowd the axis.
        val unnumbered =
            (n0..n1)
                .map { logPower(base, it) }
                .filter { logInside(scale, eps, it) && shown.none { s -> s.compareTo(it) == 0 } }
                .let { if (it.size <= MOST_UNNUMBERED) it else emptyList() }
        // The fine marks stand at 1 to 9 times each power, only on a base 10 axis that
        // asks for them.
        val quiet =
            if (minorTicks && base == 10) {
                (n0 - 1..n1)
                    .flatMap { e -> (1..9).map { logPower(base, e).multiply(BigDecimal(it)) } }
                    .filter { logInside(scale, eps, it) && (shown + unnumbered).none { s -> s.compareTo(it) == 0 } }
                    .map { it.toDouble() }
            } else {
                emptyList()
            }
        return AxisTicks(
            scale,
            shown.zip(NumberLabels.log(shown, base)) { v, label -> Tick(v.toDouble(), label) },
            quiet,
            unnumbered.map { it.toDouble() },
        )
    }

    /** base pow n as an exact decimal, also for a negative n. */
    private fun logPower(
        base: Int,
        n: Int,
    ): BigDecimal = if (n >= 0) BigDecimal(base).pow(n) else BigDecimal.ONE.divide(BigDecimal(base).pow(-n))

    /** The exponent of a value under the base of the axis. */
    private fun logExponent(
        base: Int,
        v: Double,
    ): Double = if (base == 10) Strict.log10(v) else Strict.ln(v) / StrictMath.log(base.toDouble())

    /** Whether a value lies within the scale, give or take eps. */
    private fun logInside(
        scale: AxisScale,
        eps: Double,
        v: BigDecimal,
    ): Boolean {
        val t = scale.fraction(v.toDouble())
        return t >= -eps && t <= 1 + eps
    }

    /** One chosen tick distance and the extent it spans. */
    private class Candidate(
        val min: Double,
        val max: Double,
        val step: BigDecimal,
        val first: Long,
        val last: Long,
        val score: Double,
    )

    /**
     * The ticks of one distance and the extent they span, or null when fewer than two or
     * more than [most] of them fit. A pinned side keeps its limit, a free side runs out
     * to the next tick.
     */
    private fun candidate(
        lo: Double,
        hi: Double,
        fixedLo: Boolean,
        fixedHi: Boolean,
        step: BigDecimal,
        score: Double,
        target: Int,
        most: Int = 12,
    ): Candidate? {
        val s = step.toDouble()
        val eps = 1e-6
        /**
         * A pinned end rounds its tick index inward and a free end outward. The eps absorbs
         * division noise: 0.3 / 0.1 is 2.9999999999999996 in doubles, which still counts as tick
         * 3.
         */
        val first = if (fixedLo) ceil(lo / s - eps).toLong() else floor(lo / s + eps).toLong()
        val last = if (fixedHi) floor(hi / s + eps).toLong() else ceil(hi / s - eps).toLong()
        val count = last - first + 1
        if (count !in 2..most.toLong()) return null
        val min = if (fixedLo) lo else step.multiply(BigDecimal(first)).toDouble()
        val max = if (fixedHi) hi else step.multiply(BigDecimal(last)).toDouble()
        if (min >= max) return null
        /**
         * The cost adds the miss from the wanted count, relative to that count, and the share of
         * the extent that is padding beyond the range. An extent of 0..100 for data 0..95 pads 5 /
         * 100 = 0.05.
         */
        var cost = score + abs(count - target).toDouble() / target
        cost += (max - min - (hi - lo)) / (max - min)
        // A pinned end that falls between two ticks costs extra.
        if (fixedLo && abs(lo / s - first) > eps) cost += 0.6
        if (fixedHi && abs(hi / s - last) > eps) cost += 0.6
        return Candidate(min, max, step, first, last, cost)
    }
}
