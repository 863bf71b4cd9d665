package com.bradania.bench.records

/** Letter-overlay layout. */
data class RecipePanel(
    val figure: String,
    val label: String?,
)
