package com.bradania.bench.workbench

import com.bradania.bench.data.FigureData
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.data.Resolver
import com.bradania.bench.data.Suggestion
import com.bradania.bench.data.Suggestions
import com.bradania.bench.data.Table
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeData

/**
 * What a data table, read under a recipe's read settings, resolves to:
 * the group and condition names the figure uses and how many points each
 * of them carries.
 */
class DataFacts(
    private val table: Table, private val settings: ReadSettings,
    private val recipe: Recipe,
    data: FigureData,
) {
    val kind: FigureKind get() = recipe.kind
    /**
     * Unnamed Curves or Survival categories are dropped here but still counted under "" in
     * [counts].
     */
    val groups: List<String> = when (data) {
        is FigureData.Columns -> data.groups.map { it.category.name }
        is FigureData.Curves -> data.series.mapNotNull { it.category?.name }
        is FigureData.Survival -> data.groups.mapNotNull { it.category?.name }
        is FigureData.TwoFactors -> data.groups.map { it.name }
        is FigureData.Paired -> emptyList()
    }
    val conditions: List<String> = when (data) {
        is FigureData.Paired -> data.conditions.map { it.name }
        is FigureData.TwoFactors -> data.conditions.map { it.name }
        else -> emptyList()
    }
    /**
     * Keys are (group, condition), with "" for whichever half the figure lacks. On a repeated key,
     * associate keeps the last count.
     */
    private val counts: Map<Pair<String, String>, Int> = when (data) {
        is FigureData.Columns -> data.groups.associate { Pair(it.category.name, "") to it.values.size }
        is FigureData.Curves -> data.series.associate { Pair(it.category?.name ?: "", "") to it.y.size }
        is FigureData.Survival -> data.groups.associate { Pair(it.category?.name ?: "", "") to it.subjects.size }
        is FigureData.Paired -> data.conditions.mapIndexed { i, c ->
            Pair("", c.name) to (data.subjects.count { it.values[i] != null })
        }.toMap()
        is FigureData.TwoFactors -> data.groups.flatMapIndexed { g, group ->
            data.conditions.mapIndexed { c, cond -> Pair(group.name, cond.name) to data.cells[g][c].size }
        }.toMap()
    }
    private val completePairs: Int? = (data as? FigureData.Paired)?.complete?.size
    /**
     * Null when the figure is not curves or has no points, which makes [hasXBelowZero] false.
     */
    private val smallestX: Double? = (data as? FigureData.Curves)?.series
        ?.flatMap { series -> series.points.map { it.x.value } }?.minOrNull()
    /** Whether any value reads 0 or less. */
    val hasValueNotAboveZero: Boolean = data.values.any { it.value <= 0.0 }
    /** Whether the smallest x is below 0 for a dose-response figure, or 0 or less for any other kind. */
    fun hasXBelowZero(kind: FigureKind) = smallestX?.let {
        // A dose-response x may be exactly 0, while any other kind needs every x above 0.
        if (kind == FigureKind.DoseResponse) it < 0 else it <= 0
    } ?: false

    /** Arrange group names per the recipe's order/labels; unlisted ones appear after, as read. */
    fun arranged(names: List<String>, recipe: Recipe): List<GroupName> {
        // For example, order [B, A, Z] with names [A, B, C] gives B, A, C, because Z was not read
        // and C follows as read.
        val order = recipe.data?.order.orEmpty().map { DelimitedText.name(it) }.distinct()
            .filter { it in names }
        val labels = recipe.data?.labels.orEmpty().mapKeys { DelimitedText.name(it.key) }
        // names without a label are escaped as markup
        return (order + (names - order.toSet())).map {
            GroupName(it, labels[it] ?: LabelMarkup.escape(it))
        }
    }
    /** How many points the read file gives one group under one condition. */
    fun count(group: String, condition: String) = counts[Pair(group, condition)] ?: 0
    /** The shape a figure of the recipe's kind draws from this file, grouping per the recipe. */
    fun shape(recipe: Recipe): TestShape {
        val groups = arranged(groups, recipe)
        val conditions = arranged(conditions, recipe)
        // Grouped counts run group by group, each through every condition. When there are no
        // groups, there is one count under ("", "").
        val n = when (recipe.kind) {
            FigureKind.Paired -> conditions.map { count("", it.name) }
            FigureKind.Grouped -> groups.flatMap { g -> conditions.map { count(g.name, it.name) } }
            else -> if (groups.isEmpty()) listOf(count("", ""))
            else groups.map { count(it.name, "") }
        }
        // Paired offers ColumnScatter, while ColumnScatter and BoxViolin offer Paired. Any other
        // kind has no alternative.
        val other = when (recipe.kind) {
            FigureKind.Paired -> FigureKind.ColumnScatter
            FigureKind.ColumnScatter, FigureKind.BoxViolin -> FigureKind.Paired
            else -> null
        }
        return TestShape(
            recipe.kind, groups, conditions, n, completePairs, recipe.style.view,
            // the other shape offered, with its refusal
            other?.let { Offer(it, plan(it).refusal) },
        )
    }
    /** Whether another recipe asks of the data the very question this snapshot read. */
    fun isOf(now: Recipe) = now.kind == recipe.kind && read(now) == read(recipe)
    /**
     * This snapshot read anew for [now]. Null unless [now] binds the same file
     * under the same read settings and the table is small enough.
     */
    fun again(now: Recipe): DataFacts? {
        // Snapshots made by [of] always carry recipe data, since [of] returns null without it.
        val was = recipe.data!!
        val data = now.data ?: return null
        val same = data.file == was.file && data.sha256 == was.sha256 && ReadSettings.of(data) == settings
        // For example, 100 rows by 60 columns is 6000 cells, above QUICK, so no new snapshot is
        // read.
        return if (!same || table.rows.size * table.columns.size > QUICK) null else of(now, table)
    }
    // suggestions of the bound table, derived once and shared by every kind's plan
    private val suggestions: List<Suggestion> by lazy { Suggestions.of(table, settings) }
    /**
     * This is guarded by the synchronized [plan], so each kind's plan is derived once.
     */
    private val plans = HashMap<FigureKind, KindPlan>()
    /** What a [kind] figure would derive from this file, answered once per kind. */
    @Synchronized fun plan(kind: FigureKind): KindPlan =
        plans.getOrPut(kind) { KindPlan.of(recipe, kind, table, settings, suggestions) }
    companion object {
        /** Largest cell count for which [again] reads the snapshot anew. */
        private const val QUICK = 5000
        /** The recipe's data without its binding to the file. */
        fun read(recipe: Recipe): RecipeData? = recipe.data
            ?.copy(file = "", sha256 = "")
        fun of(recipe: Recipe, table: Table): DataFacts? {
            val recipeData = recipe.data ?: return null
            // Resolves with the file binding cleared (the columns are needed to resolve), and
            // returns null when nothing resolves.
            val data = Resolver.resolve(
                recipe.kind,
                recipeData.copy(
                    file = "",
                ), table,
            ).data ?: return null
            return DataFacts(table, ReadSettings.of(recipeData), recipe, data)
        }
    }
}
