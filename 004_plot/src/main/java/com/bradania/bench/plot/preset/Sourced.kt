package com.bradania.bench.plot.preset

import kotlinx.serialization.Serializable

/** A value with the `src` entries it was taken from and an optional note. */
@Serializable
public data class Sourced<T>(
    val value: T?,
    val src: List<String> = emptyList(),
    val note: String? = null,
)
