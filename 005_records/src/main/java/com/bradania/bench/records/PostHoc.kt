package com.bradania.bench.records

/** The comparisons made after an overall test; `None` makes none. */
enum class PostHoc(override val id: String) : Choice {
    None("none"),
    Tukey("tukey"),
    Dunnett("dunnett"),
    Sidak("sidak"),
    Bonferroni("bonferroni"),
    Dunn("dunn"),
}
