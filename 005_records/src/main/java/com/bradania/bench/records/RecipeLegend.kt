package com.bradania.bench.records

/** Legend character. */
data class RecipeLegend(
    val language: String,
    val auto: Boolean,
)
