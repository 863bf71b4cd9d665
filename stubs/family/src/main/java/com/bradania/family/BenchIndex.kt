// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What Bench shows the reader editions (`bench/index.json`): the studies, their records, and every
 * passage the records quote, with where each is used. Readers answer passages by [passageId].
 */
@Serializable
data class BenchIndex(
    /** When Bench wrote this index. */
    @Serializable(with = InstantText::class) val writtenAt: Instant,
    val studies: List<Study> = emptyList(),
    val records: List<Record> = emptyList(),
    val passages: List<Passage> = emptyList(),
) {
    @Serializable
    data class Study(val id: String, val title: String)

    @Serializable
    data class Record(
        val id: String,
        /** The id of the [Study] the record belongs to. */
        val study: String,
        val title: String,
        val question: String? = null,
        val prediction: String? = null,
        @Serializable(with = InstantText::class) val lockedAt: Instant? = null,
        val judgment: Judgment? = null,
        val judgmentText: String? = null,
        val next: Next? = null,
        val nextText: String? = null,
        @Serializable(with = InstantText::class) val updated: Instant,
    ) {
        @Serializable
        enum class Judgment {
            @SerialName("as_predicted") AS_PREDICTED,
            @SerialName("not_as_predicted") NOT_AS_PREDICTED,
            @SerialName("undecided") UNDECIDED,
        }

        @Serializable
        enum class Next {
            @SerialName("continue") CONTINUE,
            @SerialName("change") CHANGE,
            @SerialName("stop") STOP,
        }
    }

    /** A passage quoted in [Use.section] of record [Use.record]. */
    @Serializable
    data class Use(val record: String, val section: BenchSection)

    /** A quoted paragraph: its id, its address and what it is in. */
    @Serializable
    data class Passage(
        val id: String,
        val edition: ReaderEdition,
        val doc: String,
        val page: Int,
        val link: String,
        val uses: List<Use> = emptyList(),
    ) {
        companion object {
            fun of(link: FamilyParagraphLink, uses: List<Use>): Passage =
                Passage(passageId(link), link.edition, link.doc, link.page, link.url, uses)
        }
    }

    fun encode(): String = FamilyJson.encodeToString(serializer(), this)

    companion object {
        /** @throws IllegalArgumentException when [text] is not an index. */
        fun decode(text: String): BenchIndex = FamilyJson.decodeFromString(serializer(), text)

        /**
         * The id of the paragraph [link] names: the same edition, document, page and opening words give
         * the same id, whatever the link's citation. 32 hex digits of a SHA-256 over those parts.
         */
        fun passageId(link: FamilyParagraphLink): String {
            val parts = listOf(link.edition.id, link.doc, link.page.toString(), link.q ?: "")
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
            return digest.copyOf(16).toHexString()
        }
    }
}
