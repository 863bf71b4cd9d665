package com.bradania.bench.records

/** The table layout of a data file: long or wide. */
enum class DataLayout(override val id: String) : Choice { Long("long"), Wide("wide") }
