package com.bradania.bench.records

/** One entry of a mapping written in front matter. */
data class YamlEntry(val key: String, val start: Int, val end: Int)
