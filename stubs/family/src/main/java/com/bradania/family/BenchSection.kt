// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The record sections a reader can send a ground to, in record order; written in lower case. */
@Serializable
enum class BenchSection {
    @SerialName("question") QUESTION,
    @SerialName("prediction") PREDICTION,
    @SerialName("criteria") CRITERIA,
    @SerialName("tried") TRIED,
    @SerialName("result") RESULT,
    @SerialName("judgment") JUDGMENT,
    @SerialName("next") NEXT,
    @SerialName("why") WHY,
}
