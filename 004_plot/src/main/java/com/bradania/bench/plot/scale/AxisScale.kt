package com.bradania.bench.plot.scale

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

/**
 * The map of one axis from data units to a fraction of that axis's own extent.
 *
 * The scale only answers "where does this value sit along the axis"; it has no notion of
 * pixels. Screen coordinates come from [position], which interpolates between the two ends it is
 * given, so an inverted axis is handled by the caller passing its ends in the other order.
 *
 * [min] and [max] are the interval ends the axis spans; values can be checked against them with
 * [contains].
 */
class AxisScale(val kind: ScaleKind, val min: Double, val max: Double) {
    private val tMin: Double
    private val tMax: Double

    init {
        // Rejects NaN, infinite, empty or reversed ranges. To flip an axis on screen, swap start
        // and end in position, not min and max.
        if (!min.isFinite() || !max.isFinite() || min >= max) {
            fail(PlotException.Reason.InvalidSpec, "the axis runs from $min to $max")
        }
        // A log of zero is −∞ and of a negative value is NaN, so log axes need min > 0.
        if (kind != ScaleKind.Linear && min <= 0.0) {
            fail(PlotException.Reason.InvalidSpec, "a ${kind.id} axis cannot start at $min")
        }
        // Cached so each fraction costs one transform.
        tMin = transform(min)
        tMax = transform(max)
    }

    /** [value] in the domain the axis interpolates linearly in. */
    fun transform(value: Double): Double = when (kind) {
        ScaleKind.Linear -> value
        ScaleKind.Log10 -> Strict.log10(value)
        // For example, 8 gives ln 8 / ln 2, which is 3 up to float error.
        ScaleKind.Log2 -> Strict.ln(value) / LN2
    }

    /** `0` at [min], `1` at [max]; values outside the range fall outside `[0, 1]`. */
    fun fraction(value: Double): Double = fractionOfTransformed(transform(value))

    /** As [fraction], for a position already computed in the transformed domain. */
    fun fractionOfTransformed(t: Double): Double = (t - tMin) / (tMax - tMin)

    /** Where [value] lands between the screen coordinates of the axis's two ends. */
    fun position(value: Double, start: Double, end: Double): Double =
        start + fraction(value) * (end - start)

    /**
     * Whether [value] lies inside the axis, within a small epsilon of the axis extent absorbing
     * float error.
     */
    operator fun contains(value: Double): Boolean {
        val fraction = fraction(value)
        // Allows 1e-9 of the extent on each side. For example, on 0..10 the value 10.000000005
        // gives 1.0000000005 and counts as inside.
        return fraction >= -1e-9 && fraction <= 1.000000001
    }

    private companion object {
        val LN2 = StrictMath.log(2.0)
    }
}
