package com.bradania.bench.records

/** Axis scale. */
enum class AxisScale(override val id: String) : Choice { Linear("linear"), Log10("log10"), Log2("log2") }
