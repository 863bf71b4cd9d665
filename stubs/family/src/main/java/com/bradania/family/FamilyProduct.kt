// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * One app of the family as the catalogue lists it: where it runs, its desktop download pages, and its
 * texts by field and language key. A product merged from the bundled and the remote list
 * ([FamilyProducts.merged]) keeps the remote texts apart in [remoteTexts], so [text] can weigh them.
 */
@Serializable
data class FamilyProduct(
    val id: String,
    val platforms: Set<FamilyPlatform> = emptySet(),
    val pages: Map<FamilyDownloadSystem, String> = emptyMap(),
    val texts: Map<FamilyTextField, Map<String, String>> = emptyMap(),
    @Transient val remoteTexts: Map<FamilyTextField, Map<String, String>> = emptyMap(),
) {
    /** The download page for [system], or null when the catalogue gives none. */
    fun desktopPage(system: FamilyDownloadSystem): String? = pages[system]?.takeIf { it.isNotBlank() }

    /**
     * The text of [field]: first a catalogue text in one of the asked [keys] (all but the last, the
     * fallback, when there are several), the bundled or the remote one first as [precedence] says;
     * then the caller's [own] text; then the catalogue text in the fallback key; "" when none has one.
     */
    fun text(
        field: FamilyTextField,
        keys: List<String>,
        precedence: FamilyTextPrecedence,
        own: (FamilyTextField) -> String?,
    ): String {
        val asked = if (keys.size > 1) keys.dropLast(1) else keys
        return catalogue(field, asked, precedence)
            ?: own(field)?.takeIf { it.isNotEmpty() }
            ?: catalogue(field, keys.drop(asked.size), precedence)
            ?: ""
    }

    private fun catalogue(field: FamilyTextField, keys: List<String>, precedence: FamilyTextPrecedence): String? {
        val bundled = texts[field].orEmpty()
        val remote = remoteTexts[field].orEmpty()
        val layers = if (precedence == FamilyTextPrecedence.BUNDLED_WINS) listOf(bundled, remote) else listOf(remote, bundled)
        for (key in keys) for (layer in layers) layer[key]?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }
}
