package com.bradania.bench.stats

import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.apache.commons.statistics.distribution.TDistribution

/**
 * Pairwise comparisons of the cell means of a two-way design: among the
 * levels of one factor within each level of the other, or across all the
 * cells. All of them use the residual mean square and df of the full table.
 */
object TwoWayComparisons {

    /** Which comparisons to show. */
    @Serializable
    enum class Scope(val id: String) {

        @SerialName("within_a")
        WithinA("within_a"),

        @SerialName("within_b")
        WithinB("within_b"),

        @SerialName("all_cells")
        AllCells("all_cells"),
    }

    /** Which adjustment. */
    @Serializable
    enum class Method(val id: String) {

        @SerialName("tukey")
        Tukey("tukey"),

        @SerialName("dunnett")
        Dunnett("dunnett"),

        @SerialName("sidak")
        Sidak("sidak"),

        @SerialName("bonferroni")
        Bonferroni("bonferroni"),

        @SerialName("none")
        None("none"),
    }

    /**
     * The family the adjustment covers. Tukey and Dunnett are refused when
     * several levels are merged into one family; Šidák and Bonferroni can
     * cover one level or all of them.
     */
    @Serializable
    enum class Family(val id: String) {

        @SerialName("per_level")
        PerLevel("per_level"),

        @SerialName("single")
        Single("single"),
    }

    /** One family per level when 3 or more levels are compared, a single
     * family otherwise. */
    fun defaultFamily(levelsCompared: Int): Family =
        if (levelsCompared >= 3) Family.PerLevel else Family.Single

    /** The default adjustment: Šidák for a merged family; otherwise nothing
     * for a single test, Dunnett with a control and Tukey for all pairs. */
    fun defaultMethod(merged: Boolean, comparisonsPerFamily: Int, hasControl: Boolean): Method = when {
        merged -> Method.Sidak

        comparisonsPerFamily == 1 -> Method.None

        hasControl -> Method.Dunnett

        else -> Method.Tukey
    }

    /**
     * The comparisons among the levels of one factor, one set for each level
     * of the other factor. [Scope.AllCells] is refused; use [cells] for it.
     */
    fun within(
        values: DoubleArray,
        a: List<String>,
        b: List<String>,
        scope: Scope,
        control: String? = null,
        method: Method? = null,
        family: Family? = null,
        confidence: Double = 0.95,
    ): TwoWayComparisonsResult {
        if (scope == Scope.AllCells) throw IllegalArgumentException("use cells() to compare all the cells")

        val design = TwoWayDesign.of(values, a, b)
        // WithinA compares the levels of B inside each level of A, and WithinB does the reverse.
        val compared = if (scope == Scope.WithinA) design.levelsB else design.levelsA
        val outer = if (scope == Scope.WithinA) design.levelsA else design.levelsB

        val ctrlIndex: Int? = control?.let { name ->
            compared.indexOf(name).also { i ->
                if (i < 0) throw IllegalArgumentException("the control \"$name\" is not one of the levels $compared")
            }
        }

        val sets = outer.indices.map { o ->
            IntArray(compared.size) { i -> if (scope == Scope.WithinA) cell(design, o, i) else cell(design, i, o) }
        }
        val fam = family ?: defaultFamily(compared.size)
        return run(design, scope, sets, outer, ctrlIndex, method, fam, confidence)
    }

    /**
     * One family over all the cells — pairwise across the whole table, or
     * each cell against a control.
     */
    fun cells(
        values: DoubleArray,
        a: List<String>,
        b: List<String>,
        control: CellRef? = null,
        method: Method? = null,
        confidence: Double = 0.95,
    ): TwoWayComparisonsResult {
        val design = TwoWayDesign.of(values, a, b)
        val ctrlIndex: Int? = control?.let {
            val i = design.levelsA.indexOf(it.a)
            val j = design.levelsB.indexOf(it.b)
            if (i < 0 || j < 0) throw IllegalArgumentException("the control ${it.a} × ${it.b} is not one of the cells")
            cell(design, i, j)
        }
        // The set is the identity 0..n-1, so a position in it equals the flat cell index; this is
        // why the control from cell() can be used directly as a position in run().
        val all = IntArray(design.levelsA.size * design.levelsB.size) { it }
        return run(design, Scope.AllCells, listOf(all), null, ctrlIndex, method, Family.Single, confidence)
    }

    /**
     * Row-major cell index, matching the order of ref and of the groups built in run(). With 3
     * levels of B, cell (1, 2) is 1·3 + 2 = 5.
     */
    private fun cell(design: TwoWayDesign, i: Int, j: Int): Int = i * design.levelsB.size + j

    private fun run(
        design: TwoWayDesign,
        scope: Scope,
        sets: List<IntArray>,
        levels: List<String>?,
        control: Int?,
        chosen: Method?,
        family: Family,
        confidence: Double,
    ): TwoWayComparisonsResult {
        checkConfLevel(confidence)
        // A single family over several sets merges them. cells() passes one set, so it is never
        // merged and Tukey and Dunnett stay allowed.
        val merged = family == Family.Single && sets.size > 1
        // All sets have the same size, so the first one stands for all of them. With 4 levels this
        // gives 6 pairs, or 3 against a control.
        val perSet = if (control == null) sets[0].size * (sets[0].size - 1) / 2 else sets[0].size - 1
        val method = chosen ?: defaultMethod(merged, perSet, control != null)

        // The default is never refused here, because a merged family defaults to Šidák.
        if (merged && (method == Method.Tukey || method == Method.Dunnett)) {
            throw IllegalArgumentException("${method.id} needs one family per level")
        }
        if (method == Method.Tukey && control != null) {
            throw IllegalArgumentException("Tukey compares every pair; with a control use Dunnett, Šidák or Bonferroni")
        }
        if (method == Method.Dunnett && control == null) {
            throw IllegalArgumentException("Dunnett needs a control")
        }

        // Built in the same A-then-B order as cell(), so a flat index picks the same cell in
        // groups and ref.
        val groups = Groups.of(
            design.levelsA.indices.flatMap { i ->
                design.levelsB.indices.map { j -> design.cell(i, j) }
            },
        )
        // The residual df and MSE always come from the whole table, even when only one factor's
        // levels are compared.
        val (df, mse) = groups.residual()
        val ref = design.levelsA.flatMap { a -> design.levelsB.map { b -> CellRef(a, b) } }
        val t = TDistribution.of(df.toDouble())
        val alpha = 1.0 - confidence

        // Without a control every pair within a set; with one, each other
        // cell of the set against the control.
        val pairs = sets.map { set ->
            if (control == null) {
                set.indices.flatMap { i -> (i + 1 until set.size).map { j -> intArrayOf(set[i], set[j]) } }
            } else {
                // control is a position within the set, not a cell index; each remaining cell is
                // paired with the set's control cell, which stays second in the pair.
                set.filterIndexed { k, _ -> k != control }.map { i -> intArrayOf(i, set[control]) }
            }
        }

        val out = if (!merged && levels != null) {
            sets.indices.map { s ->
                familyOf(groups, mse, t, method, alpha, df, ref, levels[s], sets[s].size, pairs[s])
            }
        } else {
            // A merged family, or the all-cells scope, gives one family with no level name. Its
            // size is the total number of cells.
            listOf(
                familyOf(
                    groups, mse, t, method, alpha, df, ref, null,
                    sets.sumOf { it.size },
                    pairs.flatten(),
                ),
            )
        }

        return TwoWayComparisonsResult(
            scope = scope,
            method = method,
            family = family,
            confidence = confidence,
            n = design.y.size,
            excluded = design.excluded,
            df = df,
            mse = mse,
            cells = ref.indices.map { i -> CellMean(ref[i].a, ref[i].b, groups.n[i], groups.means[i]) },
            families = out,
        )
    }

    private fun familyOf(
        groups: Groups,
        mse: Double,
        t: TDistribution,
        method: Method,
        alpha: Double,
        df: Int,
        ref: List<CellRef>,
        within: String?,
        setSize: Int,
        pairs: List<IntArray>,
    ): ComparisonFamily {
        val diff = DoubleArray(pairs.size) { k -> groups.means[pairs[k][0]] - groups.means[pairs[k][1]] }
        // For example, an MSE of 4 with n of 5 and 5 gives an SE of sqrt(1.6) ≈ 1.26.
        val se = DoubleArray(pairs.size) { k -> sqrt(mse * (1.0 / groups.n[pairs[k][0]] + 1.0 / groups.n[pairs[k][1]])) }
        val stat = DoubleArray(pairs.size) { k -> diff[k] / se[k] }
        // The unadjusted p-value is two-sided.
        val p = DoubleArray(pairs.size) { k -> 2.0 * t.survivalProbability(abs(stat[k])) }

        val crit: Double
        val padj: DoubleArray
        when (method) {
            Method.Tukey -> {
                // Studentized range over the number of means, applied to sqrt(2)·|t|.
                if (df < 2) throw fail(StatsException.Reason.TooFewValues, "Tukey needs 2 residual df, got $df")
                val q = StudentizedRange(setSize, df.toDouble())
                // The studentized-range quantile is divided by sqrt(2) to put it on the t scale
                // used for the intervals. A q of 3.5 gives a t of about 2.47.
                crit = q.inverseSf(alpha) / sqrt(2.0)
                // The range statistic is sqrt(2)·|t| for each pair, so the p-values stay
                // comparable with the interval.
                padj = DoubleArray(pairs.size) { k -> q.sf(sqrt(2.0) * abs(stat[k])) }
            }

            Method.Dunnett -> {
                // Correlation terms from each group's n and the control's n.
                val nControl = groups.n[pairs[0][1]].toDouble()
                val lambda = DoubleArray(pairs.size) { k ->
                    val ni = groups.n[pairs[k][0]]
                    // With equal n, lambda is sqrt(0.5) ≈ 0.707.
                    sqrt(ni / (ni + nControl))
                }
                crit = DunnettDistribution.criticalValue(alpha, lambda, df.toDouble())
                padj = DoubleArray(pairs.size) { k -> DunnettDistribution.tail(abs(stat[k]), lambda, df.toDouble()) }
            }

            Method.Bonferroni -> {
                crit = PValueAdjustment.Bonferroni.criticalT(t, alpha, pairs.size)!!
                padj = PValueAdjustment.Bonferroni.adjust(p)
            }

            Method.Sidak -> {
                crit = PValueAdjustment.Sidak.criticalT(t, alpha, pairs.size)!!
                padj = PValueAdjustment.Sidak.adjust(p)
            }

            Method.None -> {
                crit = PValueAdjustment.None.criticalT(t, alpha, pairs.size)!!
                padj = p
            }
        }

        val comparisons = pairs.indices.map { k ->
            CellComparison(
                first = ref[pairs[k][0]],
                second = ref[pairs[k][1]],
                diff = diff[k],
                se = se[k],
                t = stat[k],
                pValue = p[k],
                pAdjusted = padj[k],
                ciLow = diff[k] - crit * se[k],
                ciHigh = diff[k] + crit * se[k],
            )
        }
        return ComparisonFamily(within, setSize, crit, comparisons)
    }
}
