package com.bradania.bench.records

/** Per-figure font choice. */
data class RecipeFont(
    val family: String?,
    val sizePt: Double?,
)
