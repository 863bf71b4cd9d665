package com.bradania.bench.figures

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The typed results record of a figure: the recipe, the data it used, the argument cells it left out, the computed values, and the results of its panels.
 */
@Serializable
data class FigureResults(
    val software: String,
    val figure: String,
    val recipe: String,
    val kind: String,
    val data: DataUsed? = null,
    val leftOut: List<LeftOutCell> = emptyList(),
    val computed: Computed? = null,
    val panels: List<FigureResults> = emptyList(),
) {
    /** Every refusal of this figure and its panels, each paired with the figure (panel) name it came from. */
    val refusals: List<Pair<String, Refusal>>
        get() = (computed?.refusals.orEmpty()).map { figure to it } +
            panels.flatMap { it.refusals }

    /**
     * The trailing newline makes the written file end with a newline.
     */
    fun json(): String = JSON.encodeToString(serializer(), this) + "\n"

    companion object {
        internal val JSON = Json {
            prettyPrint = true
            // Defaults are written too, so empty lists and null fields appear in every record
            // instead of being dropped.
            encodeDefaults = true
            // emit every nullable field as null so the output is a stable shape
            explicitNulls = true
        }

        /**
         * Unknown keys are not ignored here, so input with extra fields or malformed JSON throws
         * rather than parsing.
         */
        fun parse(json: String): FigureResults = JSON.decodeFromString(serializer(), json)
    }
}
