package com.bradania.bench.figures

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A calculation the analysis declined: the [step] it belongs to, the [reason] id, the [detail]
 * for people, the [place] (group or series) when it concerns one, and the [values] involved.
 */
@Serializable
data class Refusal(
    val step: Step,
    val reason: String,
    val detail: String,
    val place: String? = null,
    val values: Map<String, String> = emptyMap(),
) {
    /** The step of the analysis that refused. */
    @Serializable
    enum class Step {
        @SerialName("summary") Summary,
        @SerialName("test") Test,
        @SerialName("comparisons") Comparisons,
        @SerialName("fit") Fit,
    }
}
