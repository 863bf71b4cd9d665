package com.bradania.bench.plot.figure

/** A condition: a stable `key` and its display [label]. */
data class GroupedCondition(val key: String, val label: String)
