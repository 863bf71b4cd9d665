@file:JvmName("RanksKt")

package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason

/**
 * Splits values by group label, keeping the order in which labels first appear. NaN values are
 * dropped and counted; an infinite value fails.
 */
internal fun cleanGroups(values: DoubleArray, groups: List<String>): Grouped {
    require(values.size == groups.size) {
        fail(Reason.UnequalPairs, "${values.size} values but ${groups.size} group labels")
    }
    // Labels keep the order in which they first appear. A label whose values are all NaN never
    // gets a group.
    val seen = LinkedHashMap<String, MutableList<Double>>()
    var dropped = 0
    for (i in values.indices) {
        val v = values[i]
        when {
            v.isNaN() -> dropped++
            v.isInfinite() -> fail(Reason.InvalidValue, "an infinite value")
            else -> seen.getOrPut(groups[i]) { mutableListOf() }.add(v)
        }
    }
    // Labels and arrays share one order, so label i goes with array i.
    return Grouped(
        seen.keys.toList(),
        seen.values.map { it.toDoubleArray() },
        dropped,
    )
}
