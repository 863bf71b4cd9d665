package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Curve parameters fixed by the analyst instead of being fitted.
 *
 * Any supplied value must be finite. A slope of 0 and a top equal to the
 * bottom are rejected because each describes a flat line.
 */
@Serializable
public data class FixedCurve(
    val top: Double? = null,
    val bottom: Double? = null,
    /** The reported Hill slope; 0 is rejected as a flat line. */
    val hillSlope: Double? = null,
) {
    init {
        // Only supplied values are checked, since unset ones are null and skipped. NaN and both
        // infinities fail isFinite. With top and slope supplied, 4 - 2 = 2 parameters remain to
        // estimate.
        val supplied = listOfNotNull(top, bottom, hillSlope)
        if (supplied.any { !it.isFinite() }) {
            fail(StatsException.Reason.InvalidValue, "a fixed value that is not a number")
        }
        // A curve cannot be both flat and a fit.
        if (hillSlope == 0.0) {
            fail(StatsException.Reason.InvalidValue, "a fixed slope of 0 is a flat line")
        }
        // The null check keeps an unset top and unset bottom from counting as equal.
        if (top != null && top == bottom) {
            fail(StatsException.Reason.InvalidValue, "the fixed top and bottom are the same: a flat line")
        }
    }

    /** Parameters still to estimate: 4 less those supplied. */
    internal val fitted: Int
        get() = 4 - listOfNotNull(top, bottom, hillSlope).size

    // The model's b is the negated Hill slope; c is the bottom and d the top.
    internal val b: Double? get() = hillSlope?.let { -it }
    /**
     * Unlike b, the bottom and top pass through unchanged.
     */
    internal val c: Double? get() = bottom
    internal val d: Double? get() = top
}
