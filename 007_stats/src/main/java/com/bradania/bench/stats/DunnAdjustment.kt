package com.bradania.bench.stats

/** P-value adjustment method for the Dunn's post-hoc test. [id] is reported in the result. */
enum class DunnAdjustment(val id: String) { None("none"), Bonferroni("bonferroni"), Sidak("sidak"), Holm("holm"), BenjaminiHochberg("bh") }
