package com.bradania.bench.stats

/**
 * Nodes and weights of a 20-point Gauss-Legendre quadrature.
 *
 * The rule is computed once, by Newton iteration on the Legendre polynomial.
 */
internal object GaussLegendre {

    const val N = 20

    /** Nodes on [-1, 1]. */
    val x = DoubleArray(N)

    /** Weights that sum to 2. */
    val w = DoubleArray(N)

    init {
        // The guesses fall as i rises, so nodes are stored from near 1 down to near -1.
        for (i in 0 until N) {
            // Initial guess: the i-th root of the Nth Legendre polynomial
            // sits near cos(pi * (i + 0.75) / (N + 0.5)).
            var z = kotlin.math.cos(kotlin.math.PI * (i + 0.75) / (N + 0.5))
            // dp is kept outside the loop so the weight uses the last derivative.
            var dp = 0.0
            // Newton-Raphson on P_N(z), evaluated by its recurrence.
            for (iteration in 0 until 100) {
                var p0 = 1.0
                var p1 = z
                for (j in 2..N) {
                    val pj = ((2 * j - 1) * z * p1 - (j - 1) * p0) / j
                    p0 = p1
                    p1 = pj
                }
                // This is the standard derivative identity. z stays inside (-1, 1), so the divisor
                // is never zero.
                dp = N * (z * p1 - p0) / (z * z - 1)
                val dz = p1 / dp
                z -= dz
                // The cap of 100 ends the loop if steps never shrink to 1e-17.
                if (kotlin.math.abs(dz) <= 1e-17) break
            }
            x[i] = z
            w[i] = 2 / ((1 - z * z) * dp * dp)
        }
    }
}
