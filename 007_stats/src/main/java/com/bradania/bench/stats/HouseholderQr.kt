package com.bradania.bench.stats

import kotlin.math.absoluteValue
import kotlin.math.sqrt

/**
 * QR factorisation of the linear-model design matrix via Householder reflections.
 *
 * Where the normal equations square the condition number, a QR factorisation works with
 * the design's own conditioning.
 *
 * Reflectors are stored below the diagonal of [qr]; [rDiag] holds R's diagonal separately.
 *
 * @param columns the `p` design columns, each of length `n`; the matrix is
 *   factorised in place of a copy, the inputs are not modified.
 */
internal class HouseholderQr(columns: List<DoubleArray>) {

    /** rows */
    val n = columns.firstOrNull()?.size ?: 0

    /** columns of X */
    val p = columns.size

    /** reflectors below the diagonal, R above it */
    private val qr: Array<DoubleArray> = Array(p) { columns[it].copyOf() }

    /** R's diagonal */
    private val rDiag = DoubleArray(p)

    /** 2-norms of the input columns, kept for the rank test */
    private val columnNorms = DoubleArray(p) { norm(columns[it], 0) }

    init {
        require(p >= 1 && n >= p) { "QR needs n ≥ p ≥ 1, got n = $n, p = $p" }
        require(columns.all { it.size == n }) { "columns of different lengths" }

        // Reflector k zeroes column k below row k. Later columns are updated by it before they are
        // reduced themselves.
        for (k in 0 until p) {
            val col = qr[k]
            var norm = norm(col, from = k)
            if (norm != 0.0) {
                // The sign follows col[k], so adding 1.0 below never cancels. col[k] ends at 1 or
                // more, which is how qtApply tells a skipped reflector.
                if (col[k] < 0) norm = -norm
                for (i in k until n) col[i] /= norm
                col[k] += 1.0
                // Apply the reflector to the remaining columns.
                for (j in k + 1 until p) {
                    val target = qr[j]
                    var s = 0.0
                    for (i in k until n) s += col[i] * target[i]
                    // With v scaled by the norm and v[k] raised by 1, vᵀv = 2·v[k]. Dividing by
                    // v[k] therefore applies I − 2vvᵀ/vᵀv.
                    s = -s / col[k]
                    for (i in k until n) target[i] += s * col[i]
                }
            }
            // R's diagonal is opposite in sign to a nonzero pivot, and 0 when the remainder of the
            // column is all zero.
            rDiag[k] = -norm
        }
    }

    /**
     * Whether every column contributes independent variation; a rank-deficient or
     * all-zero column fails it.
     */
    fun isFullRank(relTol: Double = 1e-10): Boolean =
        (0 until p).all { rDiag[it].absoluteValue > relTol * columnNorms[it] && columnNorms[it] > 0 }

    /** Applies `Qᵀ` to the observation vector, in place of an `n×n` matrix. */
    fun qtApply(y: DoubleArray): DoubleArray {
        require(y.size == n)
        val out = y.copyOf()
        for (k in 0 until p) {
            val col = qr[k]
            // Only a column whose remainder was all zero keeps col[k] == 0.0, and its reflector
            // was skipped.
            if (col[k] == 0.0) continue
            var s = 0.0
            for (i in k until n) s += col[i] * out[i]
            s = -s / col[k]
            for (i in k until n) out[i] += s * col[i]
        }
        return out
    }

    /** `R[i, j]`. */
    fun r(i: Int, j: Int): Double = when {
        i > j -> 0.0
        i == j -> rDiag[i]
        else -> qr[j][i]
    }

    /** Solves `R β = b` by back-substitution. */
    fun solveR(b: DoubleArray): DoubleArray {
        val beta = DoubleArray(p)
        for (i in p - 1 downTo 0) {
            var s = b[i]
            for (j in i + 1 until p) s -= r(i, j) * beta[j]
            // This divides by R's diagonal, so every rDiag entry must be nonzero, as isFullRank
            // tests.
            beta[i] = s / rDiag[i]
        }
        return beta
    }

    /** Solves the least-squares problem for [y]. */
    fun solve(y: DoubleArray): DoubleArray = solveR(qtApply(y))

    /** `‖y − Xβ̂‖²`, the second block of `Qᵀy` past the first `p` components. */
    fun residualSumOfSquares(y: DoubleArray): Double {
        val qty = qtApply(y)
        var s = 0.0
        // The first p components of Qᵀy are matched exactly by β̂. The rest are orthogonal to the
        // columns of X.
        for (k in p until n) s += qty[k] * qty[k]
        return s
    }

    /** `(XᵀX)⁻¹ = R⁻¹ R⁻ᵀ`, from inverting the triangular factor directly. */
    fun unscaledCovariance(): Array<DoubleArray> {
        // R⁻¹ is upper triangular; invert by columns.
        val rInv = Array(p) { DoubleArray(p) }
        for (j in 0 until p) {
            rInv[j][j] = 1.0 / rDiag[j]
            for (i in j - 1 downTo 0) {
                var s = 0.0
                for (k in i + 1..j) s += r(i, k) * rInv[k][j]
                rInv[i][j] = -s / rDiag[i]
            }
        }
        val cov = Array(p) { DoubleArray(p) }
        for (i in 0 until p) for (j in 0 until p) {
            var s = 0.0
            // Row i of R⁻¹ is zero before column i, so terms below max(i, j) vanish.
            for (k in maxOf(i, j) until p) s += rInv[i][k] * rInv[j][k]
            cov[i][j] = s
        }
        return cov
    }

    private companion object {
        /** Euclidean norm of `v[from..]`, scaled to dodge overflow. */
        fun norm(v: DoubleArray, from: Int): Double {
            // Dividing by the largest |v[i]| keeps each square at most 1. Squaring 1e200 directly
            // would overflow to infinity.
            var scale = 0.0
            for (i in from until v.size) scale = maxOf(scale, v[i].absoluteValue)
            if (scale == 0.0) return 0.0
            var s = 0.0
            for (i in from until v.size) s += (v[i] / scale).let { it * it }
            return scale * sqrt(s)
        }
    }
}
