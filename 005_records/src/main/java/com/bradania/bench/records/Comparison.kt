package com.bradania.bench.records

/** Which contrasts to run. */
enum class Comparison(override val id: String) : Choice { AllPairs("all_pairs"), VsControl("vs_control"), Pairs("pairs"), WithinCondition("within_condition"), WithinGroup("within_group") }
