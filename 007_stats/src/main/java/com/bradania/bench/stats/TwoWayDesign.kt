package com.bradania.bench.stats

/**
 * A two-factor design — values filed under a level of one factor and
 * a level of another — already checked and laid out. Built only by
 * [of]; the constructor is not reachable.
 *
 * Two designs are accepted, told apart by [TwoWayDesign.of]'s
 * `interaction` flag: with the interaction term every factor
 * combination must hold at least one value; without it the levels
 * only have to be connected through the occupied combinations.
 */
class TwoWayDesign private constructor(
    /** The values, with excluded NaNs removed. */
    val y: DoubleArray,
    /** How many NaN values were dropped from the input. */
    val excluded: Int,
    /** Distinct levels of factor A, in first-seen order. */
    val levelsA: List<String>,
    /** Distinct levels of factor B, in first-seen order. */
    val levelsB: List<String>,
    /** Level index of factor A for each value. */
    val ia: IntArray,
    /** Level index of factor B for each value. */
    val ib: IntArray,
    /** Value count in each cell `[i][j]`. */
    val counts: Array<IntArray>,
    interaction: Boolean,
) {
    /**
     * Residual degrees of freedom: `N − (a·b)` with the interaction
     * in, `N − (a + b − 1)` without.
     */
    val residualDf: Int = y.size -
        if (interaction) levelsA.size * levelsB.size else levelsA.size + levelsB.size - 1

    /** Values in cell `(i, j)` — exactly the selected values, in input order. */
    fun cell(i: Int, j: Int): DoubleArray =
        y.filterIndexed { k, _ -> ia[k] == i && ib[k] == j }.toDoubleArray()

    companion object {
        /**
         * Build a two-factor design from [values] and the factor
         * labels [a] and [b], matched by position.
         *
         * With [interaction] on (the default) every combination of
         * levels must hold a value; with it off the levels only have
         * to be connected through the occupied combinations.
         *
         * Throws [IllegalArgumentException] when the lengths differ,
         * and [StatsException] on anything the design cannot carry:
         * fewer than two levels of a factor, an empty cell, levels
         * that fall apart into unconnected sets, a value count that
         * leaves no residual, or values with no spread.
         */
        fun of(values: DoubleArray, a: List<String>, b: List<String>, interaction: Boolean = true): TwoWayDesign {
            // This is checked before filtering because keep's indices are used on a and b as well
            // as values.
            require(a.size == values.size && b.size == values.size) {
                "values (${values.size}), a (${a.size}) and b (${b.size}) must have the same length"
            }

            // Indices of the non-NaN values. This must have exactly y.size entries, or building ia
            // and ib below indexes past the labels.
            val keep = values.indices.filter { !values[it].isNaN() }
            val (y, excluded) = clean(values)

            // Pair values with their factor labels through the same selection
            // clean() used, and take every level set in first-seen order.
            val labelsA = keep.map { a[it] }
            val labelsB = keep.map { b[it] }
            val levelsA = labelsA.distinct()
            val levelsB = labelsB.distinct()
            if (levelsA.size < 2 || levelsB.size < 2) {
                fail(
                    StatsException.Reason.TooFewGroups,
                    "two-way ANOVA needs 2 levels of each factor, got ${levelsA.size} and ${levelsB.size}",
                )
            }

            // This is never -1, since every level comes from these same labels. The lookup is
            // linear, so the cost is N times the level count.
            val ia = IntArray(y.size) { levelsA.indexOf(labelsA[it]) }
            val ib = IntArray(y.size) { levelsB.indexOf(labelsB[it]) }

            // Count every cell: with the interaction term each combination
            // has to occur at least once; without it all that is left to
            // ask is that the levels connect.
            val counts = Array(levelsA.size) { IntArray(levelsB.size) }
            for (k in y.indices) counts[ia[k]][ib[k]]++
            if (interaction) {
                for (i in levelsA.indices) for (j in levelsB.indices) if (counts[i][j] == 0) {
                    fail(StatsException.Reason.EmptyCell, "no value for ${levelsA[i]} × ${levelsB[j]}")
                }
            } else if (!connected(counts)) {
                fail(StatsException.Reason.NotFullRank, "the levels fall apart into sets with no combination in common")
            }

            // The design is built before the residual check because residualDf is computed in the
            // constructor.
            val design = TwoWayDesign(y, excluded, levelsA, levelsB, ia, ib, counts, interaction)
            // With N = 6 and 2×2 levels, the interaction leaves 6 − 4 = 2, and without it 6 − 3 =
            // 3.
            if (design.residualDf <= 0)
                fail(StatsException.Reason.TooFewValues, "${y.size} values leave no residual degrees of freedom")

            // Zero variance: with the interaction in, it is enough that
            // every cell holds one repeated value; without it, every value
            // has to be one single number.
            val allConstant = if (interaction) design.everyCellConstant() else y.all { it == y[0] }
            if (allConstant) {
                fail(StatsException.Reason.ZeroVariance, "every cell's values are all the same")
            }

            return design
        }

        /**
         * Whether the occupied cells link every row and column into one
         * set: starting from the first row, mark each row and column
         * that shares an occupied cell with a marked one, until nothing
         * more is marked.
         */
        private fun connected(counts: Array<IntArray>): Boolean {
            val rows = BooleanArray(counts.size)
            // counts has at least two rows here, since fewer than two levels of A fail above.
            val columns = BooleanArray(counts[0].size)
            rows[0] = true
            var grew = true
            while (grew) {
                grew = false
                for (i in rows.indices) for (j in columns.indices) {
                    // Exactly one of the row and column is marked here, so marking both spreads
                    // the set. Each pass that sets grew marks something new, so the loop ends once
                    // a pass adds nothing. For example, cells (0,0), (1,1) and (0,1) link rows 0
                    // and 1 through column 1.
                    if (counts[i][j] > 0 && rows[i] != columns[j]) {
                        rows[i] = true
                        columns[j] = true
                        grew = true
                    }
                }
            }
            // Every level occurs at least once, so no row or column is missed for lack of an
            // occupied cell.
            return rows.all { it } && columns.all { it }
        }
    }

    /** Whether every cell holds only copies of its first value. */
    private fun everyCellConstant(): Boolean {
        // NaN marks a cell with no value yet. This relies on y holding no NaN after cleaning.
        val first = Array(levelsA.size) { DoubleArray(levelsB.size) { Double.NaN } }
        for (k in y.indices) {
            val f = first[ia[k]][ib[k]]
            if (f.isNaN()) first[ia[k]][ib[k]] = y[k]
            else if (f != y[k]) return false
        }
        return true
    }
}
