package com.bradania.bench.plot.figure

import kotlin.comparisons.compareValuesBy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Beeswarm placement: arranges beads along the out-axis so that beads too close together on the
 * value-axis are pushed apart. Beads are taken in descending value order; a run is a maximal stretch of
 * consecutive beads whose value gaps are all below [spacing]. Each run is recentred at 0 and, if needed,
 * scaled to fit the limit.
 */
internal object Swarm {
    /** Tolerance for comparing positions. */
    private const val EPS = 1e-7

    /**
     * [ys] are the value-axis positions; [spacing] is the bead diameter. Returns the out-axis coordinate
     * (relative to the group center) for each bead, and whether any run had to be squeezed to fit [limit].
     */
    fun place(ys: List<Double>, spacing: Double, limit: Double): Placed {
        val x = DoubleArray(ys.size)
        // Ties in value keep index order, so equal inputs always give the same layout.
        val order = ys.indices.sortedWith(compareByDescending<Int> { ys[it] }.thenBy { it })
        var squeezed = false
        var runStart = 0
        for (at in order.indices) {
            // A gap of spacing or more means no bead in this run can touch one in the next, so
            // each run is laid out on its own.
            val ends = at == order.lastIndex || ys[order[at]] - ys[order[at + 1]] >= spacing
            if (ends) {
                val run = order.subList(runStart, at + 1)
                placeRun(run, ys, spacing, x)
                val mid = (run.minOf { x[it] } + run.maxOf { x[it] }) / 2
                val half = run.maxOf { abs(x[it] - mid) }
                // A single bead, or beads stacked at one point, has half 0 and is never scaled,
                // which also avoids dividing by zero.
                val scale = if (half > limit && half > 0) limit / half else 1.0
                if (scale < 1.0) squeezed = true
                for (j in run) x[j] = (x[j] - mid) * scale // recentre at 0 and scale to fit within limit
                runStart = at + 1
            }
        }
        return Placed(x.toList(), squeezed)
    }

    /**
     * Places a run's beads one at a time in order, each on the free position nearest the middle. Ties go
     * to the position that keeps the running sum of placed positions closest to zero, then to the larger one.
     */
    private fun placeRun(run: List<Int>, ys: List<Double>, spacing: Double, x: DoubleArray) {
        var sum = 0.0
        val near = Neighbours(run.size, spacing)
        var lo = 0
        for (k in run.indices) {
            val i = run[k]
            // Beads come in descending value, so once an earlier bead is spacing or more above the
            // current one, it stays too far for all later beads and can be dropped for good.
            while (lo < k && abs(ys[run[lo]] - ys[i]) >= spacing) near.remove(x[run[lo]], lo++)
            // Half-width of the chord where two beads of diameter spacing would overlap: spacing 2
            // and a value gap of 1.2 give sqrt(4 - 1.44) = 1.6.
            for (j in lo until k) near.reach[j] = sqrt(spacing * spacing - (ys[run[j]] - ys[i]).let { it * it })
            val candidates = near.freeNearestTheMiddle(lo, k) { x[run[it]] }
            x[i] = candidates.minWith { a, b ->
                val far = abs(a) - abs(b)
                // Distances within EPS count as equal and fall through to the tie rules.
                when {
                    far < -EPS -> -1
                    far > EPS -> 1
                    else -> compareValuesBy(a, b, { abs(sum + it) }, { -it })
                }
            }
            sum += x[i]
            near.add(x[i], k)
        }
    }

    /**
     * The already placed beads still within [spacing] on the value axis of the current one, kept sorted
     * by their out-axis position.
     */
    private class Neighbours(most: Int, private val spacing: Double) {
        private val xs = DoubleArray(most)
        private val who = IntArray(most)

        /** Half-width of the out-axis interval each bead blocks, indexed by its position in the run. */
        val reach = DoubleArray(most)
        private var size = 0

        private fun at(x: Double): Int {
            var lo = 0
            var hi = size
            while (lo < hi) {
                val mid = (lo + hi) ushr 1
                if (xs[mid] < x) lo = mid + 1 else hi = mid
            }
            return lo
        }

        fun add(x: Double, j: Int) {
            val k = at(x)
            xs.copyInto(xs, k + 1, k, size)
            who.copyInto(who, k + 1, k, size)
            xs[k] = x
            who[k] = j
            size++
        }

        /** Removes bead [j], looked up from its out-axis position [x]. */
        fun remove(x: Double, j: Int) {
            var k = at(x)
            // Several beads may share a position, so walk forward from the first match to the one
            // with index j.
            while (who[k] != j) k++
            xs.copyInto(xs, k, k + 1, size)
            who.copyInto(who, k, k + 1, size)
            size--
        }

        private fun isFree(c: Double): Boolean {
            var k = at(c - spacing)
            while (k < size && xs[k] <= c + spacing) {
                val r = reach[who[k]]
                // Edges within EPS of the blocked interval count as free, so beads may just touch.
                if (c > xs[k] - r + EPS && c < xs[k] + r - EPS) return false
                k++
            }
            return true
        }

        /** Distance from 0 of the first free point found scanning upward if `sign` > 0, downward otherwise. */
        private fun firstFree(sign: Int): Double {
            var c = 0.0
            while (true) {
                var next = c
                var k = at(c - spacing)
                while (k < size && xs[k] <= c + spacing) {
                    val r = reach[who[k]]
                    if (c > xs[k] - r + EPS && c < xs[k] + r - EPS) {
                        next = if (sign > 0) max(next, xs[k] + r) else min(next, xs[k] - r)
                    }
                    k++
                }
                // An unchanged c means no interval covers it; otherwise jump to the far edge of
                // the blocking intervals and check again.
                if (next == c) return abs(c)
                c = next
            }
        }

        /**
         * The free positions at the smallest free distance from 0: 0 itself if free, plus the free edges of
         * the blocked intervals of beads [first] until [end] lying at that distance.
         */
        fun freeNearestTheMiddle(first: Int, end: Int, x: (Int) -> Double): List<Double> {
            val out = ArrayList<Double>()
            if (isFree(0.0)) out.add(0.0)
            val nearest = if (out.isEmpty()) minOf(firstFree(1), firstFree(-1)) else out[0]
            for (j in end - 1 downTo first) {
                val c = x(j)
                for (edge in doubleArrayOf(c - reach[j], c + reach[j])) {
                    // Edges come from sqrt and subtraction, so distances are matched with a small
                    // tolerance.
                    if (abs(abs(edge) - nearest) <= EPS * 4 && isFree(edge)) out += edge
                }
            }
            return out
        }
    }
}
