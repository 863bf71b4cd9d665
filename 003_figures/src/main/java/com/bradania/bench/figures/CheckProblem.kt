/*
 * Serializable record of one check problem: severity, file, code, message, plus optional key, row
 * and column.
 */
package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/**
 * Key, row and column default to null, so callers may omit them.
 */
@Serializable
public data class CheckProblem(
    val severity: Finding.Level,
    val file: String,
    val code: String,
    val message: String,
    val key: String? = null,
    val row: Int? = null,
    val column: String? = null,
)
