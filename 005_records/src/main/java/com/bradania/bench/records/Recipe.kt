package com.bradania.bench.records

/** One validated recipe in its typed layout. */
data class Recipe(
    val id: String,
    val kind: FigureKind,
    val title: String?,
    val isDraft: Boolean,
    val record: String?,
    val data: RecipeData?,
    val summary: RecipeSummary,
    val test: RecipeTest,
    val fit: RecipeFit,
    val style: RecipeStyle,
    val legend: RecipeLegend,
    val export: RecipeExport,
    val panels: List<RecipePanel>,
    val panelColumns: Int?,
)
