package com.bradania.bench.records

/** Resolve a [Choice] enum constant by its id, or null on miss. */
private inline fun <reified T> choice(id: Any?): T? where T : Enum<T>, T : Choice =
    enumValues<T>().firstOrNull { it.id == id }
