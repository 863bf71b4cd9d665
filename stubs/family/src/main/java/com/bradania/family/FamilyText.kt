// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import java.util.Locale

/** Language keys of the catalogue texts. */
object FamilyText {
    /** The language every catalogue has texts in, tried last. */
    const val FALLBACK = "en"

    /**
     * The keys to look a text up under for the language [tag], most specific first, ending with
     * [FALLBACK]: "zh-Hant-TW" gives [zh-Hant-TW, zh-Hant, zh, en]. Case is made canonical
     * ("pt_br" gives [pt-BR, pt, en]); a blank or unreadable tag gives [en].
     */
    fun languageKeys(tag: String): List<String> {
        val canonical = Locale.forLanguageTag(tag.trim().replace('_', '-')).toLanguageTag()
        val parts = if (canonical == "und") emptyList() else canonical.split('-')
        val keys = LinkedHashSet<String>()
        for (n in parts.size downTo 1) keys += parts.subList(0, n).joinToString("-")
        keys += FALLBACK
        return keys.toList()
    }
}
