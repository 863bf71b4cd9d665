/*
 * Serializable pair of a width and a height, each held as a Sourced<Double>.
 */
package com.bradania.bench.plot.preset

import kotlinx.serialization.Serializable

@Serializable
data class TextBlock(
    val width: Sourced<Double>,
    val height: Sourced<Double>,
)
