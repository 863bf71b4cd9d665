package com.bradania.bench.figures

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * What the page says, per language.
 *
 * The texts live in `legend/<language>.json`, one template per key; a caller asks
 * for them by key and fills their `{placeholders}`.
 *
 * Translating means adding `legend/<tag>.json` (copy `en.json`) and one entry in
 * [PLURALS].
 */
class Words private constructor(
    val language: String,
    private val templates: Map<String, String>,
) {
    /**
     * Constructed only from loaded, whose keys are those of PLURALS, so the lookup always finds
     * the language.
     */
    private val plural = PLURALS.getValue(language)

    /** Japanese text is written without spaces between sentences and words. */
    private val spaced = language == "ja"

    /** Texts with no amount in them. [places] fill any `{placeholders}`. */
    fun say(key: String, vararg places: Pair<String, Any>): String {
        val template = templates[key]
            ?: error("$language has no \"$key\"")
        return fill(template, places.toMap())
    }

    /**
     * Texts that count something. The form is picked by the language's plural rule
     * for [count], falling back to `#other`; `{count}` is filled with [count].
     */
    fun count(key: String, count: Int, vararg places: Pair<String, Any>): String {
        // English with 1 looks up "key#one" and falls back to "key#other" when that form is
        // absent. The "#other" form is the one every counted key must have.
        val template = templates["$key#${plural(count)}"]
            ?: templates["$key#other"]
            ?: error("$language has no \"$key#other\"")
        // The count is added last, so it replaces any "count" passed in places.
        return fill(template, places.toMap() + ("count" to count))
    }

    /** Joins [items] into one phrase, with the language's comma and last separator. */
    fun list(items: List<String>): String =
        when {
            // No items give an empty string, and one item comes back unchanged, so "list.last"
            // needs at least two items.
            items.size < 2 -> items.joinToString()
            else -> say("list.last",
                "a" to items.dropLast(1).joinToString(say("list.comma")),
                "b" to items.last(),
            )
        }

    /** A cell of a table holds a series, joined with the language's semicolon. */
    fun series(items: List<String>): String = items.joinToString(say("list.semicolon"))

    /** Joins the non-empty [sentences] into one paragraph. */
    fun paragraph(sentences: List<String>): String =
        sentences.filter { it.isNotEmpty() }.joinToString(if (spaced) "" else " ")

    private fun fill(template: String, places: Map<String, Any>): String {
        val out = StringBuilder()
        var at = 0
        for (hit in PLACE.findAll(template)) {
            // Every placeholder must be filled, but extra places are ignored.
            val value = places[hit.groupValues[1]]
                ?: error("\"$template\" has a place nobody fills: ${hit.value}")
            // The spacing check runs twice per placeholder: once against the value's first
            // character, then against the template character after the closing brace. For
            // "{count}個" in Japanese with 3, this gives "3 個".
            out.append(template, at, hit.range.first)
            joinWithSpace(out, value.toString().firstOrNull())
            out.append(value)
            at = hit.range.last + 1
            joinWithSpace(out, template.getOrNull(at))
        }
        return out.append(template, at, template.length).toString()
    }

    /**
     * In spaced text, puts a space where a wide character meets a Latin one, or where
     * a Latin character or one of [CLOSING] meets a wide one.
     */
    private fun joinWithSpace(out: StringBuilder, next: Char?) {
        // Nothing is spaced at the start of the output.
        val last = out.lastOrNull() ?: return
        if (spaced && next != null && when {
                next.isWide -> last.isLatin || last in CLOSING
                else -> last.isWide && next.isLatin
            }) out.append(' ')
    }

    private val Char.isWide get() =
        this in '\u3041' until '\u3100' || this in '\u3400' until '\ua000' || this == '\u3005'

    /**
     * Letters and digits, plus the asterisk, the minus sign and the sub- and superscript
     * figures that units are written with.
     */
    private val Char.isLatin get() =
        !isWide && (isLetterOrDigit() ||
            "*\u2212\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079".any { it == this })

    /** The placeholders each key's templates use, across all of its plural forms. */
    internal fun shape(): Map<String, Set<String>> =
        templates.entries.groupBy({ it.key.substringBefore('#') }, { places(it.value) })
            .mapValues { it.value.flatten().toSet() }

    companion object {
        /** A `{placeholder}` in a template. */
        private val PLACE = Regex("""\{([a-z0-9]+)\}""")

        /** Characters that, before a wide character, are spaced like Latin ones. */
        private const val CLOSING = "%)+"

        private fun places(template: String) =
            PLACE.findAll(template).map { it.groupValues[1] }.toSet()

        private val PLURALS: Map<String, (Int) -> String> = mapOf(
            "en" to { n -> if (n == 1) "one" else "other" },
            // Japanese does not inflect for number.
            "ja" to { _ -> "other" },
        )

        /** Each language's words, read from its resource file on first use. */
        private val loaded = PLURALS.keys.associateWith { language ->
            lazy {
                val stream = Words::class.java.getResourceAsStream("legend/$language.json")
                    ?: error("legend/$language.json is not packed")
                val json = stream.use { it.readBytes().decodeToString() }
                // The file must be one object whose values are all primitives, or loading throws.
                val file = Json.parseToJsonElement(json) as JsonObject
                Words(language, file.mapValues { it.value.jsonPrimitive.content })
            }
        }

        val languages: Set<String> get() = PLURALS.keys

        /**
         * Only the primary subtag counts, so "en-US" finds English. An unknown tag gives null, and
         * the file is read once per language.
         */
        fun find(tag: String): Words? = loaded[tag.lowercase().substringBefore('-')]?.value

        /** The English words. */
        val english: Words get() = loaded.getValue("en").value
    }
}
