package com.bradania.bench.records

/** The summary error bar spec — the recipe's `summary` object. */
data class RecipeSummary(
    val center: Center,
    val error: Spread,
)
