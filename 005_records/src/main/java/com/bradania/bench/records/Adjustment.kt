package com.bradania.bench.records

/** Multiple-comparison adjustment. */
enum class Adjustment(override val id: String) : Choice { Holm("holm"), Bonferroni("bonferroni"), Sidak("sidak"), None("none") }
