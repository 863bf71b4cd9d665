package com.bradania.bench.records

/** The choose-test spec — a recipe's `comparison` object, with the wizard's enums. */
data class RecipeTest(
    val name: TestName, val variant: TTestVariant, val welch: Boolean,
    val alternative: Alternative, val confidence: Double,
    val postHoc: PostHoc, val adjust: Adjustment,
    val compare: Comparison, val control: String?, val pairs: List<Pair<String, String>>,
    val ssType: Int, val interaction: Boolean,
    val show: TestMark,
)
