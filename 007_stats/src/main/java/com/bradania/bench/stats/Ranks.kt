package com.bradania.bench.stats

import com.bradania.bench.stats.StatsException.Reason

/** Midranks (average ranks) with tie bookkeeping. Scores are integers once doubled. */
object Ranks {
    fun midranks(x: DoubleArray): DoubleArray {
        // Sorting brings equal values next to each other, so each tie group is one run.
        val order = x.indices.sortedBy { x[it] }
        val r = DoubleArray(x.size)
        var i = 0
        while (i < order.size) {
            var j = i
            while (j + 1 < order.size && x[order[j + 1]] == x[order[i]]) j++
            // Positions i..j share one rank, the average of their 1-based positions.
            val mid = (i + j + 2) / 2.0
            for (k in i..j) r[order[k]] = mid
            i = j + 1
        }
        return r
    }

    /** sum(t^3 - t) over tie groups; the variance correction, and zero when nothing ties. */
    fun tieTerm(x: DoubleArray): Double {
        val s = x.sortedArray()
        var tie = 0.0
        var i = 0
        while (i < s.size) {
            var j = i
            while (j + 1 < s.size && s[j + 1] == s[i]) j++
            val t = (j - i + 1).toDouble()
            // A group of 3 adds 27 - 3 = 24. A value with no tie adds 1 - 1 = 0.
            tie += t * t * t - t
            i = j + 1
        }
        return tie
    }

    /**
     * The term is positive only when some value occurs at least twice.
     */
    fun hasTies(x: DoubleArray): Boolean = tieTerm(x) > 0.0

    /** Midranks doubled, which makes them whole numbers. */
    fun doubled(ranks: DoubleArray) = IntArray(ranks.size) { Math.round(2 * ranks[it]).toInt() }
}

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
