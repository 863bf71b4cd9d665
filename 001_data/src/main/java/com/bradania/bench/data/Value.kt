/*
 * Pairs one numeric reading with its text, row number and column name.
 */
package com.bradania.bench.data

data class Value(
    val value: Double,
    val text: String,
    val row: Int,
    val column: String,
)
