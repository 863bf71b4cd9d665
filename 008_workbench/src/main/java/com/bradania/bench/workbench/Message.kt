/*
 * A message is a lookup key plus named values.
 */
package com.bradania.bench.workbench

data class Message(val key: String, val values: Map<String, Any> = emptyMap())

/**
 * Pairs whose value is null are dropped, so values never holds null; a repeated name keeps its
 * last value.
 */
fun message(key: String, vararg values: Pair<String, Any?>): Message =
    Message(key, values.mapNotNull { it.second?.let { v -> it.first to v } }.toMap())
