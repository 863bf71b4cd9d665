// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A ground a reader edition sends to a record: `bench/inbox/<id>.json`. [link] is the paragraph's
 * address ([FamilyParagraphLink]), [quote] and [citation] the words to write, [answer] what the edition
 * already knows about the passage.
 */
@Serializable
data class BenchInboxItem(
    val id: String,
    @Serializable(with = InstantText::class) val createdAt: Instant,
    val edition: ReaderEdition,
    /** The id of the record the ground goes to. */
    val record: String,
    val section: BenchSection,
    val link: String,
    val quote: String = "",
    val citation: String = "",
    val answer: BenchAnswer? = null,
) {
    /** True once the item has waited longer than [BenchLayout.INBOX_LIFETIME] at [at]. */
    fun hasExpired(at: Instant): Boolean = Duration.between(createdAt, at) > BenchLayout.INBOX_LIFETIME

    fun encode(): String = FamilyJson.encodeToString(serializer(), this)

    companion object {
        /** @throws IllegalArgumentException when [text] is not an inbox item. */
        fun decode(text: String): BenchInboxItem = FamilyJson.decodeFromString(serializer(), text)
    }
}
