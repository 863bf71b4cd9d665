package com.bradania.bench.records

/** Fit state. */
data class RecipeFit(
    val model: FitModel,
    val fixed: Map<String, Double>,
    val reportAs: HalfMaximum,
    val throughOrigin: Boolean,
)
