package com.bradania.bench.records

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** The section headings per SectionKey and content language, read from record-sections.json.
 *  Lookup falls back from the full tag to the language-only key, then to the default "" entry. */
object SectionNames {
    private val names: Map<SectionKey, Map<String, String>> = run {
        val sections = Json.parseToJsonElement(resourceText("record-sections.json")).jsonObject
            .getValue("sections").jsonObject
        sections.map { (id, byLanguage) ->
            checkNotNull(SectionKey.of(id)) { "record-sections.json: $id is no section" } to
                byLanguage.jsonObject.mapValues { (_, value) -> (value as JsonPrimitive).content }
        }.toMap()
    }

    /** Every heading folded per section. */
    private val folded: Map<SectionKey, Set<String>> =
        names.mapValues { (_, byLanguage) -> byLanguage.values.map { foldedHeading(it) }.toSet() }

    /** The languages with their own table, the default `""` included. */
    val languages: Set<String> = names.values.first().keys

    /** The heading of a section in content language [language] ("" = default).
     *  Unknown languages get the default heading. */
    fun heading(key: SectionKey, language: String): String {
        val byLanguage = names.getValue(key)
        return byLanguage.entries.firstOrNull { it.key.lowercase() == language.lowercase() }?.value
            ?: byLanguage.entries
                .firstOrNull { it.key.lowercase() == language.lowercase().substringBefore('-') }
                ?.value
            ?: byLanguage.getValue("")
    }

    /** The section an unmapped heading writes into: a renamed heading's user-chosen name,
     *  else the built-in name of an unclaimed own heading, else none. */
    internal fun keyOf(heading: String, renamed: Map<String, String>): String? {
        val text = foldedHeading(heading)
        renamed.entries.firstOrNull { foldedHeading(it.value) == text }?.let { return it.key }
        return folded.entries.firstOrNull { (key, headings) ->
            text in headings && key.id !in renamed
        }?.key?.id
    }
}
