// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reader apps of the family. [id] names the edition in the family folder (`app-<id>.json`) and in
 * the bench files. The order counts: where two editions answer the same passage, the later one wins.
 */
@Serializable
enum class ReaderEdition(val id: String) {
    @SerialName("read") READ("read"),
    @SerialName("zotero") ZOTERO("zotero"),
    @SerialName("mendeley") MENDELEY("mendeley");

    companion object {
        /** The edition named [id], or null when [id] is no reader (another app, or nothing known). */
        fun of(id: String): ReaderEdition? = entries.firstOrNull { it.id == id }
    }
}
