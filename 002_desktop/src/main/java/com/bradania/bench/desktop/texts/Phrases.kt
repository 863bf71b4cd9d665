package com.bradania.bench.desktop.texts

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Splits running text into phrases with the BudouX models packed as resources, and joins
 * the characters inside each phrase with a word joiner so that a line breaks only between
 * phrases.
 */
object Phrases {
    /** The word joiner written between the characters inside a phrase. */
    const val JOINER = '\u2060'

    private class Model(val features: Map<String, Map<String, Int>>) {
        /**
         * Minus the sum of every weight in the model, so that adding twice each matched weight
         * gives a positive score only when the matched weights exceed half the total. With all
         * weights summing to 100, a boundary needs matched weights above 50.
         */
        val base = -features.values.sumOf { it.values.sum() }

        /**
         * A feature or key the model lacks adds nothing to the score.
         */
        operator fun get(feature: String, key: String): Int = features[feature]?.get(key) ?: 0
    }

    private fun load(name: String): Model {
        val stream = Phrases::class.java.getResourceAsStream("/budoux/$name.json")
            ?: error("the phrase model $name is not packed")
        val text = stream.use { it.readBytes().decodeToString() }
        val root = Json.parseToJsonElement(text).jsonObject
        return Model(
            root.mapValues { (_, group) ->
                (group as JsonObject).mapValues { (_, weight) -> weight.jsonPrimitive.int }
            },
        )
    }

    /**
     * Each model is read at most once, on its first use.
     */
    private val japanese: Model by lazy { load("ja") }
    private val simplified: Model by lazy { load("zh-hans") }
    private val traditional: Model by lazy { load("zh-hant") }

    /** The phrases [sentence] falls into, in order — rejoining them gives it back unchanged. */
    fun parse(sentence: String, language: AppLanguage = AppLanguage.JA): List<String> {
        if (sentence.isEmpty()) return emptyList()
        val model = when (language) {
            AppLanguage.ZH_HANS -> simplified
            AppLanguage.ZH_HANT -> traditional
            else -> japanese
        }
        // No boundary is scored before the first character, so it always opens the first phrase.
        // The empty check above keeps sentence[0] in range.
        val phrases = mutableListOf(StringBuilder().append(sentence[0]))
        for (index in 1 until sentence.length) {
            // A boundary is written before the character at index wherever the score is positive.
            var score = model.base
            // Each window is scored only where all of its characters lie inside the sentence.
            // Windows that run past either end add nothing.
            if (index > 2) score += 2 * model["UW1", sentence.substring(index - 3, index - 2)]
            if (index > 1) score += 2 * model["UW2", sentence.substring(index - 2, index - 1)]
            score += 2 * model["UW3", sentence.substring(index - 1, index)]
            score += 2 * model["UW4", sentence.substring(index, index + 1)]
            if (index + 1 < sentence.length) score += 2 * model["UW5", sentence.substring(index + 1, index + 2)]
            if (index + 2 < sentence.length) score += 2 * model["UW6", sentence.substring(index + 2, index + 3)]
            if (index > 1) score += 2 * model["BW1", sentence.substring(index - 2, index)]
            score += 2 * model["BW2", sentence.substring(index - 1, index + 1)]
            if (index + 1 < sentence.length) score += 2 * model["BW3", sentence.substring(index, index + 2)]
            if (index > 2) score += 2 * model["TW1", sentence.substring(index - 3, index)]
            if (index > 1) score += 2 * model["TW2", sentence.substring(index - 2, index + 1)]
            if (index + 1 < sentence.length) score += 2 * model["TW3", sentence.substring(index - 1, index + 2)]
            if (index + 2 < sentence.length) score += 2 * model["TW4", sentence.substring(index, index + 3)]
            // A score of exactly zero keeps the character in the current phrase.
            if (score > 0) {
                phrases.add(StringBuilder().append(sentence[index]))
            } else {
                phrases.last().append(sentence[index])
            }
        }
        return phrases.map { it.toString() }
    }

    /** Whether [text] contains Kana or CJK ideographs, the characters the models segment. */
    fun isFor(text: CharSequence): Boolean = text.any {
        it in '\u3040'..'\u30FF' || it in '\u4E00'..'\u9FFF' || it in '\u3400'..'\u4DBF'
    }

    /**
     * [text] with the word joiner written between the characters of each phrase the model
     * finds in it, so that breaks remain only between phrases. Text with any Kana is
     * segmented with the Japanese model regardless of [language].
     */
    fun joined(text: String, language: AppLanguage = AppLanguage.JA): String {
        if (!isFor(text)) return text
        // Any Kana selects the Japanese model even when Chinese is asked for.
        val model = if (text.any { it in '\u3040'..'\u30FF' }) AppLanguage.JA else language
        // At most one joiner goes before each character, so twice the length always suffices.
        val out = StringBuilder(text.length * 2)
        for (phrase in parse(text, model)) {
            phrase.forEachIndexed { j, ch ->
                // Supplementary characters arrive as a surrogate pair, and a word
                // joiner may never stand between its two halves.
                if (j > 0 && !ch.isLowSurrogate()) {
                    // No joiner next to a line break on either side.
                    if (ch != '\n' && phrase[j - 1] != '\n') out.append(JOINER)
                }
                out.append(ch)
            }
        }
        return out.toString()
    }

    /** [text] without the joiners. */
    fun clean(text: String): String =
        if (JOINER in text) text.replace(JOINER.toString(), "") else text
}
