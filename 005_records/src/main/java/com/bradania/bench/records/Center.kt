package com.bradania.bench.records

/** Center statistic: mean or median. */
enum class Center(override val id: String) : Choice { Mean("mean"), Median("median") }
