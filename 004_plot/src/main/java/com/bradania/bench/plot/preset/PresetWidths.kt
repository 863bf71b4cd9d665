/*
 * Serializable holder for three width values, single, onehalf and double, each wrapped in Sourced.
 */
package com.bradania.bench.plot.preset

import kotlinx.serialization.Serializable

@Serializable
data class PresetWidths(
    val single: Sourced<Double>,
    val onehalf: Sourced<Double>,
    val double: Sourced<Double>,
)
