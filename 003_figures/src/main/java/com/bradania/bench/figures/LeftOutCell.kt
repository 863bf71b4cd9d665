package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/**
 * A spreadsheet cell, by row and column, with its original [text].
 */
@Serializable
data class LeftOutCell(
    val row: Int,
    val column: String,
    val text: String,
    /** Why the cell was left out, or null. */
    val excluded: String?,
)
