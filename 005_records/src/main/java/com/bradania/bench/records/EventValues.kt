package com.bradania.bench.records

/**
 * Event values and censored values.
 */
data class EventValues(
    val event: List<Any?>,
    val censored: List<Any?>,
)
