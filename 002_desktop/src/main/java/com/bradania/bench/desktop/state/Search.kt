package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.SectionKey
import java.text.Normalizer

/**
 * What a record says, searchable — addresses taken out.
 */
object Search {
    private const val WIDTH = 60        // characters shown around the hit

    /** The record's title and sections as searchable texts, addresses removed. */
    fun of(record: RecordFile): List<SearchText> {
        val list = mutableListOf(SearchText(SearchPlace.Title, FolderReader.titleOf(record)))
        record.sections.mapNotNullTo(list) { s ->
            val text = Grounds.withoutAddresses(Pictures.split(Marks.hide(s.text).text).text)
            if (text.isBlank()) null
            else SearchText(s.key?.let { placeOf(it) } ?: SearchPlace.Own,
                            if (s.key == null) "${s.heading}\n$text" else text)
        }
        // A record without sections is searched by its whole text.
        if (record.sections.isEmpty()) record.text?.let { list += SearchText(SearchPlace.Own, it) }
        return list
    }

    /**
     * Throws unless every SectionKey name is also a SearchPlace name.
     */
    private fun placeOf(key: SectionKey) = SearchPlace.valueOf(key.name)

    /** Query words: folded, split. Empty words drop out. */
    fun words(query: String): List<String> =
        fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }

    /**
     * Where every word matches somewhere, the place of the text holding the most
     * of them and the matching line shown around the match — no line for a title
     * or name match. Null when there are no words or a word matches nowhere.
     */
    fun find(texts: List<SearchText>, words: List<String>): Hit? {
        if (words.isEmpty()) return null
        val folded = texts.map { fold(it.text) }
        if (!words.all { folded.any { text -> text.contains(it) } }) return null
        // The text holding the most of the words is the place to show.
        val best = texts.indices.maxBy { i -> words.count { folded[i].contains(it) } }
        val place = texts[best].place
        // Title and name are shown without a line.
        if (place == SearchPlace.Title || place == SearchPlace.Name) return Hit(place, null)
        val word = words.first { folded[best].contains(it) }
        val line = (texts[best].text.lines().firstOrNull { fold(it).contains(word) }
            ?: texts[best].text.lines().first()).trim()
        return Hit(place, around(line, word))
    }

    /** The hit, with a little of what surrounds it — a crumb, not a paragraph. */
    private fun around(line: String, word: String): String {
        // Indices of the folded line may not match the original, since NFKC can change length (a
        // ligature "ﬁ" becomes two letters); the clamp keeps the index inside the line.
        val at = fold(line).indexOf(word).coerceIn(0, line.length)
        if (line.length <= WIDTH) return line
        // Starts 20 characters before the hit: on a 100-character line with the hit at 50, the
        // crumb is characters 30 to 90, with "…" on both sides.
        val start = (at - 20).coerceIn(0, line.length - 1)
        val end = (start + WIDTH).coerceAtMost(line.length)
        return (if (start > 0) "…" else "") + line.substring(start, end).trim() +
            (if (end < line.length) "…" else "")
    }

    /** Folded the way typing meets text: lowercase, NFKC-normalized. */
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase()
}
