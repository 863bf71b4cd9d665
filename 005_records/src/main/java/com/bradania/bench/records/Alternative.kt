package com.bradania.bench.records

/** Alternative hypothesis of a test. */
enum class Alternative(override val id: String) : Choice { TwoSided("two_sided"), Less("less"), Greater("greater") }
