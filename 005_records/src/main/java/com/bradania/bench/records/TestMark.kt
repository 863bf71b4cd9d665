package com.bradania.bench.records

/** How group comparisons are marked: p-values, significance stars, or not at all. */
enum class TestMark(override val id: String) : Choice {
    PValues("p_values", ),
    Stars("stars", ),
    None("none", ),
}
