package com.bradania.bench.stats

/**
 * Raise a [StatsException] with the given [reason] and [detail].
 */
fun fail(reason: StatsException.Reason, detail: String = reason.id): Nothing =
    throw StatsException(reason, detail)

/**
 * Drop NaN values, reject infinite values.
 *
 * A NaN is dropped and counted as excluded; ±Infinity raises
 * [StatsException.Reason.InvalidValue].
 */
internal fun clean(values: DoubleArray): Cleaned {
    val kept = values.filter { !it.isNaN() }.toDoubleArray()
    // A single infinite value fails the whole call rather than being dropped.
    if (kept.any { it.isInfinite() }) fail(StatsException.Reason.InvalidValue, "an infinite value")
    // For [1, NaN, 2], excluded is 1.
    return Cleaned(kept, values.size - kept.size)
}
