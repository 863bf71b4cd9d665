// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a reader edition found for one passage of the [BenchIndex]: whether and where the paragraph
 * stands in the user's library, and, when found, its place ([markerPage], [mode], [range], ...) and text.
 */
@Serializable
data class BenchAnswer(
    val status: Status,
    /** The passage id ([BenchIndex.passageId]) this answers. */
    val passage: String? = null,
    val markerPage: Int? = null,
    val mode: Mode? = null,
    val file: String? = null,
    val hash: String? = null,
    val group: String? = null,
    val ann: String? = null,
    val block: String? = null,
    /** The paragraph's characters on its page, as `<start>-<end>` (see [isRange]). */
    val range: String? = null,
    val mann: String? = null,
    val cite: String? = null,
    val title: String? = null,
    val paragraph: String? = null,
    val section: String? = null,
) {
    @Serializable
    enum class Status {
        @SerialName("found") FOUND,
        @SerialName("no_passage") NO_PASSAGE,
        @SerialName("no_text") NO_TEXT,
        @SerialName("not_in_library") NOT_IN_LIBRARY,
        @SerialName("not_on_device") NOT_ON_DEVICE,
        @SerialName("pending") PENDING,
    }

    /** How the edition shows the document where the passage was found. */
    @Serializable
    enum class Mode {
        @SerialName("reading") READING,
        @SerialName("pdf") PDF,
    }

    companion object {
        private val RANGE = Regex("([0-9]{1,9})-([0-9]{1,9})")

        /** True for a well-formed range: two whole numbers `start-end` with start not after end. */
        fun isRange(text: String): Boolean {
            val m = RANGE.matchEntire(text) ?: return false
            return m.groupValues[1].toInt() <= m.groupValues[2].toInt()
        }
    }
}
