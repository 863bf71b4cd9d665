package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/** A statistic a figure reports about its data: a number with a name. */
@Serializable
data class Statistic(
    val name: String,
    val value: Double,
)
