/*
 * Serializable value with a required center and optional low and high values that are null when
 * omitted.
 */
package com.bradania.bench.figures

import kotlinx.serialization.Serializable

@Serializable
data class Centre(
        val center: Double,
        val low: Double? = null,
        val high: Double? = null,
)
