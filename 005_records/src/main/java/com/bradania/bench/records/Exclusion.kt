package com.bradania.bench.records

/** What was excluded, a row and optionally a column, and why. */
data class Exclusion(
    val row: Int,
    val column: String?,
    val reason: String,
)
