// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.Serializable

/** One reader edition's answers file (`bench/<BenchLayout.answers(edition)>`): one answer per passage. */
@Serializable
data class BenchAnswers(
    val edition: ReaderEdition,
    val answers: List<BenchAnswer> = emptyList(),
) {
    init {
        // In this file every answer names the passage it answers.
        require(answers.all { it.passage != null }) { "an answer without a passage" }
    }

    fun encode(): String = FamilyJson.encodeToString(serializer(), this)

    companion object {
        /** @throws IllegalArgumentException when [text] is not an answers file. */
        fun decode(text: String): BenchAnswers = FamilyJson.decodeFromString(serializer(), text)
    }
}
