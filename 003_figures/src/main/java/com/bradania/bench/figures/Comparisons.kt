package com.bradania.bench.figures

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serializable set of comparisons made with [method]; [control] is absent
  * when the comparisons have no control condition. */
@Serializable
data class Comparisons(
    val method: String,
    val adjustment: String? = null,
    val compared: Compared,
    val control: String? = null,
    val family: Int,
    val confidence: Double? = null,
    val df: Int? = null,
    val lines: List<ComparisonLine>,
) {
    /** What the comparisons were made between. */
    @Serializable
    enum class Compared {
        /**
         * The SerialName strings are the serialized form, so renaming a constant keeps its stored
         * value, but editing a string stops earlier data from decoding.
         */
        @SerialName("groups") Groups,
        @SerialName("within_each_condition") WithinEachCondition,
        @SerialName("within_conditions_together") WithinConditionsTogether,
        @SerialName("within_each_group") WithinEachGroup,
        @SerialName("within_groups_together") WithinGroupsTogether,
        @SerialName("all_cells") AllCells,
    }
}
