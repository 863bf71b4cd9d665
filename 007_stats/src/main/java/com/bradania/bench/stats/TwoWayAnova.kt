package com.bradania.bench.stats

import org.apache.commons.statistics.distribution.FDistribution

/**
 * Two-way ANOVA by nested least-squares fits: each term's sum of squares is the rise in the
 * residual sum of squares when its columns leave a model, and every term is tested against the
 * residual mean square of the full model. Factors are coded with sum-to-zero contrasts.
 */
object TwoWayAnova {

    /** Which sums of squares; [id] is the stored method. */
    enum class SumOfSquares(val id: String) {
        /** Sequential: A, then B given A, then the interaction. */
        TypeI("type_i"),

        /** Each main effect given the other, the interaction given both. */
        TypeII("type_ii"),

        /** Each term given all the others (sum-to-zero contrasts). */
        TypeIII("type_iii"),
    }

    /**
     * Tests factor [a], factor [b] and, when [interaction] is on, their interaction on
     * [values]; the design is checked by [TwoWayDesign.of].
     */
    fun test(
        values: DoubleArray,
        a: List<String>,
        b: List<String>,
        type: SumOfSquares = SumOfSquares.TypeIII,
        interaction: Boolean = true,
    ): TwoWayAnovaResult {
        val design = TwoWayDesign.of(values, a, b, interaction)
        val y = design.y
        val colsA = contrasts(design.ia, design.levelsA.size)
        val colsB = contrasts(design.ib, design.levelsB.size)
        // The interaction columns are the products of every A column with every B column.
        val colsAb = if (interaction) {
            colsA.flatMap { x -> colsB.map { z -> DoubleArray(y.size) { x[it] * z[it] } } }
        } else {
            emptyList()
        }
        // Residual sum of squares of the model with an intercept and the given columns.
        fun rss(vararg terms: List<DoubleArray>): Double =
            HouseholderQr(listOf(DoubleArray(y.size) { 1.0 }) + terms.flatMap { it }).residualSumOfSquares(y)

        val full = rss(colsA, colsB, colsAb)
        val main = if (interaction) rss(colsA, colsB) else full
        val (ssA, ssB) = when (type) {
            SumOfSquares.TypeI -> rss(colsA).let { onlyA -> rss() - onlyA to onlyA - main }
            SumOfSquares.TypeII -> rss(colsB) - main to rss(colsA) - main
            SumOfSquares.TypeIII -> rss(colsB, colsAb) - full to rss(colsA, colsAb) - full
        }
        val df = design.residualDf
        val ms = full / df
        fun term(termDf: Int, ss: Double): AnovaTerm {
            val f = ss / termDf / ms
            return AnovaTerm(termDf, ss, ss / termDf, f, FDistribution.of(termDf.toDouble(), df.toDouble()).survivalProbability(f))
        }
        return TwoWayAnovaResult(
            method = type.id,
            n = y.size,
            excluded = design.excluded,
            levelsA = design.levelsA,
            levelsB = design.levelsB,
            cellCounts = design.counts.map { it.toList() },
            a = term(colsA.size, ssA),
            b = term(colsB.size, ssB),
            interaction = if (interaction) term(colsAb.size, main - full) else null,
            residualDf = df,
            residualSumSq = full,
            residualMeanSq = ms,
        )
    }

    /** Sum-to-zero columns of a factor: column j is 1 at level j, −1 at the last level, else 0. */
    private fun contrasts(level: IntArray, levels: Int): List<DoubleArray> =
        (0 until levels - 1).map { j ->
            DoubleArray(level.size) { if (level[it] == j) 1.0 else if (level[it] == levels - 1) -1.0 else 0.0 }
        }
}
