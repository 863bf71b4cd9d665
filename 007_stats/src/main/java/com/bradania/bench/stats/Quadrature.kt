package com.bradania.bench.stats

import java.util.PriorityQueue
import kotlin.math.abs
import kotlin.math.max

/**
 * Global adaptive Gauss–Kronrod 15/7 quadrature. [Piece.value] and [Piece.error]
 * are the Kronrod 15-point integral and the |K15 − G7| error estimate per piece.
 */
internal object Quadrature {

    /** One evaluated interval: bounds, K15 integral, and |K15 − G7| error. */
    private class Piece(val a: Double, val b: Double, val value: Double, val error: Double)

    // Kronrod nodes (one half of the symmetric rule), the 15-point Kronrod weights
    // and the embedded 7-point Gauss weights
    private val XGK = doubleArrayOf(
        0.9914553711208126,
        0.9491079123427585,
        0.8648644233597691,
        0.7415311855993945,
        0.5860872354676911,
        0.4058451513773972,
        0.20778495500789848,
        0.0,
    )
    private val WGK = doubleArrayOf(
        0.022935322010529224,
        0.06309209262997856,
        0.10479001032225019,
        0.14065325971552592,
        0.1690047266392679,
        0.19035057806478542,
        0.20443294007529889,
        0.20948214108472782,
    )
    private val WG = doubleArrayOf(
        0.1294849661688697,
        0.27970539148927664,
        0.3818300505051189,
        0.4179591836734694,
    )

    /**
     * Fifteen evaluations of f: the center plus seven symmetric pairs. The 7-point Gauss estimate
     * reuses the center and odd-indexed pairs at no extra cost.
     */
    private fun rule(f: (Double) -> Double, a: Double, b: Double): Piece {
        val center = 0.5 * (a + b)
        val half = 0.5 * (b - a)
        val fc = f(center)
        var kronrod = fc * WGK[7]
        var gauss = fc * WG[3]
        for (j in 0 until 7) {
            val dx = half * XGK[j]
            val fs = f(center - dx) + f(center + dx)
            kronrod += WGK[j] * fs
            // Pairs j = 1, 3, 5 take WG[0], WG[1], WG[2]; WG[3] weighs the center.
            if (j % 2 == 1) gauss += WG[j / 2] * fs
        }
        return Piece(a, b, kronrod * half, abs((kronrod - gauss) * half))
    }

    /**
     * Integrate [f] over [a]..[b], subdividing the interval with the largest error
     * estimate until the total error meets `max(absTol, relTol · |value|)`.
     *
     * @throws StatsException [StatsException.Reason.NoConvergence] past [maxPieces].
     */
    fun integrate(
        f: (Double) -> Double,
        a: Double,
        b: Double,
        relTol: Double,
        absTol: Double,
        maxPieces: Int = 4000,
    ): Double {
        require(a <= b && a.isFinite() && b.isFinite())
        // Zero-width interval: f is never evaluated.
        if (a == b) return 0.0

        // Largest error first; ties go to the lower left bound, so the split order is
        // deterministic.
        val heap = PriorityQueue<Piece>(compareByDescending<Piece> { it.error }.thenBy { it.a })
        val root = rule(f, a, b)
        heap.add(root)
        var total = root.value
        var errorSum = root.error

        while (errorSum > max(absTol, relTol * abs(total))) {
            // Checked before splitting, so the heap never holds more than maxPieces pieces.
            if (heap.size >= maxPieces) {
                fail(StatsException.Reason.NoConvergence, "quadrature did not reach the tolerance")
            }
            val worst = heap.poll()
            val mid = 0.5 * (worst.a + worst.b)
            val left = rule(f, worst.a, mid)
            val right = rule(f, mid, worst.b)
            heap.add(left)
            heap.add(right)
            // Swap the parent's share for its two halves instead of summing every piece.
            total += left.value + right.value - worst.value
            errorSum += left.error + right.error - worst.error
            // Each split adds one piece, so both sums are rebuilt every 64 splits.
            if (heap.size % 64 == 0) { // shed accumulated floating-point drift
                total = heap.sumOf { it.value }
                errorSum = heap.sumOf { it.error }
            }
        }
        // Sum in interval order so the result does not depend on heap order.
        return heap.sortedBy { it.a }.sumOf { it.value }
    }
}
