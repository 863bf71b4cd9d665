package com.bradania.bench.plot.scale

/** One numbered tick mark: its data value and its display text. */
data class Tick(val value: Double, val label: String)
