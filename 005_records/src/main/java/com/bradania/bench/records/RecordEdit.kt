package com.bradania.bench.records

/**Edits the text of a record line by line.

    Lines the edit does not change pass as they came in, with their line ending and a
    missing final newline included. A front-matter key keeps its place, its indent and the
    comment beside it, and a value equal to the stored one is not rewritten.*/
class RecordEdit(private val record: RecordFile, private val language: String) {
    //the keys and sections this edit was asked to change
    private val changedKeys = mutableSetOf<String>()
    private val changedSections = mutableMapOf<SectionKey, String>()

    private val lines: MutableList<Line>
    //the first line's ending is used for every line the edit adds
    private val newline: String

    init {
        val text = checkNotNull(record.text)
        lines = linesOf(text).toMutableList()
        newline = lines.first().end
        val front = record
        /*A version 1 record loses its status key and gets the keys of the current format
            set from its front matter; everything else stays where it is.*/
        if (front.format == RecordFile.Format.Version1) {
            // The status key is removed first. Each set then re-reads the lines, so it sees the
            // edits made before it.
            remove("status")
            for (key in listOf("bradania", "version", "judgment", "judged", "next")) {
                val value = front.front[key] ?: continue
                set(key, value)
            }
        }
    }

    /**The front matter and text as the lines stand now.*/
    private fun parsed(): FrontMatterText =
        FrontMatterText(lines.joinToString("") { it.text + it.end })

    /**A front-matter key with the lines it takes, its indent and the comment behind it.*/
    private class Entry(val key: String, val lines: IntRange, val indent: String, val comment: String)

    /**The entries of the front matter, placed on lines from the offsets YAML reports for
        each key.*/
    private fun entries(close: Int): List<Entry> {
        val front = lines.subList(1, close)
        val text = front.joinToString("") { it.text + it.end }
        val view = CoreYaml.mapping(text)
        if (view.flow) throw RecordException(
            RecordException.Reason.FrontMatterLayout,
            "the front matter is one {…}"
        )
        // These are offsets where each front-matter line starts, plus the total length. For lines
        // "a: 1\n" and "b: 2\n" that gives [0, 5, 10].
        val starts = front.runningFold(0) { at, line -> at + line.text.length + line.end.length }
        //YAML reports character offsets; this finds the line an offset stands on
        fun lineAt(offset: Int) = starts.indexOfLast { it <= offset }
        return view.entries.map { entry ->
            val first = lineAt(entry.start)
            val last = maxOf(first, lineAt(entry.end - 1))   //the entry's last character decides the line it ends on
            val indent = text.substring(starts[first], entry.start)
            //only spaces may stand before a key; anything else is a layout this edit
            //cannot rewrite
            if (indent.any { it != ' ' }) throw RecordException(
                RecordException.Reason.FrontMatterLayout,
                "${entry.key} is not at the start of its line"
            )
            //only a comment after whitespace belongs to the entry — a `#` directly behind
            //a value is data
            val rest = text.substring(entry.end, maxOf(entry.end, starts[last] + front[last].text.length))
            // Entry lines are shifted by one because the front text starts at lines[1].
            Entry(entry.key, (first + 1)..(last + 1), indent, if (rest.matches(COMMENT)) rest else "")
        }
    }

    /**Sets a front-matter key. A key that is already there keeps its place, indent and
        comment; a missing one is put in its place in ORDER. A value equal to the stored one
        is left as it is.*/
    fun set(key: String, value: Any?) {
        val parsed = parsed()
        // The key counts as changed even when the value is unchanged, so text() will not hold it
        // to its old value.
        changedKeys += key
        val parsedValue = parsed.values[key]
        // A key that is absent reads as null too, so without containsKey setting an absent key to
        // null would be skipped and never written.
        if (parsed.values.containsKey(key) && same(parsedValue, value)) return
        val entries = entries(parsed.close)
        val text = "$key: ${YamlText.value(value)}"
        val exists = entries.firstOrNull { it.key == key }
        if (exists != null) {
            //all lines of the key are replaced by one, keeping the last line's ending
            val end = lines[exists.lines.last].end
            replace(exists.lines.first, exists.lines.last + 1, listOf(Line(exists.indent + text + exists.comment, end)))
            return
        }
        //keys not in ORDER are ignored when placing: the new key goes after the last known
        //key before it, or before the first known key after it
        val rank = ORDER.indexOf(key)
        // With a key outside ORDER the rank is -1, so nothing ranks before it and it lands before
        // the first known key, or at the closing line when there is none.
        val before = entries.filter { it.key in ORDER && ORDER.indexOf(it.key) < rank }.maxByOrNull { ORDER.indexOf(it.key) }
        val after = entries.filter { it.key in ORDER && ORDER.indexOf(it.key) > rank }.minByOrNull { ORDER.indexOf(it.key) }
        val at = when {
            before != null -> before.lines.last + 1
            //the first key in the order goes before every entry
            rank == 0 -> entries.firstOrNull()?.lines?.first
            after != null -> after.lines.first
            else -> null
        } ?: parsed.close
        // A new key takes the indent of the first entry, or no indent when the front matter is
        // empty.
        val s = entries.firstOrNull()?.indent ?: ""
        replace(at, at, listOf(Line(s + text, newline)))
    }

    fun remove(key: String) {
        val parsed = parsed()
        changedKeys += key
        if (parsed.values.containsKey(key) != true) return
        val entry = entries(parsed.close).first { it.key == key }
        replace(entry.lines.first, entry.lines.last + 1, emptyList())
    }

    private fun replace(from: Int, to: Int, with: List<Line>) {
        // When from equals to, nothing is removed and the lines are only inserted.
        lines.subList(from, to).clear()
        lines.addAll(from, with)
    }

    /**Sets the title in the front matter and in the `# ` heading, adding the heading after
        the front matter when there is none.*/
    fun title(title: String) {
        set("title", title)
        val parsed = parsed()
        val at = parsed.scan.title
        if (at != null) {
            //the heading keeps its line ending; one without gets the file's newline, and
            //as the last line an empty line after it
            val end = lines[at].end
            val sequence = end.ifEmpty { newline }
            lines[at] = Line("# $title", sequence)
            if (at == lines.lastIndex) lines.add(Line("", ""))
            return
        }
        endLastLine()
        // endLastLine above makes sure a line exists after the closing line, so lines[start] can
        // be read.
        val start = parsed.close + 1
        val blank = Line("", newline)
        val heading = listOf(blank, Line("# $title", newline))
        //no blank line after the heading if one already follows
        replace(start, start, if (isBlankLine(lines[start].text)) heading else heading + blank)
    }

    fun section(key: SectionKey, text: String) {
        // Blank lines at both ends are dropped. A text of only blank lines gives empty content,
        // which clears the section.
        val content = normalizedText(text).split("\n")
            .dropWhile { isBlankLine(it) }
            .dropLastWhile { isBlankLine(it) }
        changedSections[key] = content.joinToString("\n")
        val parsed = parsed()
        val block = parsed.known[key.id]
        if (block == null) {
            if (content.isNotEmpty()) insert(key, content, parsed)
            return
        }
        val written = (block.start until block.end).filterNot { isBlankLine(lines[it].text) }
        val end: String
        if (written.isNotEmpty() && content.isNotEmpty()) {
            end = lines[written.last()].end
            //only the span from the first to the last written line is replaced; the blank
            //lines around it stay
            if (parsed.textOf(block) != content.joinToString("\n")) replace(
                written.first(), written.last() + 1,
                content.dropLast(1).map { Line(it, newline) } + Line(content.last(), end)
            )
        } else if (written.isNotEmpty() || content.isNotEmpty()) {
            // When the block runs to the end of the file, endLastLine can add a line. The end is
            // therefore read after it, and the block closes with the empty last line instead of a
            // blank.
            val atEnd = block.end == lines.size
            if (atEnd) endLastLine()
            val end = if (atEnd) lines.size else block.end
            val blank = Line("", newline)
            // Empty content leaves only a single blank line under the heading. A block that had no
            // written lines gets a blank line before the new content.
            val body = if (content.isEmpty()) emptyList()
            else listOf(blank) + content.map { Line(it, newline) }
            replace(block.start, end, body + if (atEnd) Line("", "") else blank)
        }
    }

    /**Adds a section that is not in the text yet, under the heading the record already uses
        for it, or else the default heading for the language.*/
    private fun insert(key: SectionKey, content: List<String>, parsed: FrontMatterText) {
        val heading = parsed.renamed[key.id] ?: SectionNames.heading(key, language)
        //inserted before the next known section; without one it goes at the end, before
        //the empty last line
        val next = parsed.known.entries
            .filter { SectionKey.of(it.key)!!.ordinal > key.ordinal }
            .minOfOrNull { it.value.headingLine }
        if (next == null) endLastLine()
        val at = next ?: (lines.lastIndex)
        val blank = Line("", newline)
        val section = listOf(Line("## $heading", newline), blank) +
            content.map { Line(it, newline) } +
            if (next != null) listOf(blank) else emptyList()
        // A blank line goes before the new heading unless one is already there.
        replace(at, at, if (isBlankLine(lines[at - 1].text)) section else listOf(blank) + section)
    }

    /**
     * When the text ends with a newline, the last line is Line("", ""). This restores that form so
     * that insertions before the last line keep the final newline.
     */
    private fun endLastLine() {
        val last = lines.last()
        if (last.text.isEmpty()) return
        lines[lines.lastIndex] = last.copy(end = newline)
        lines.add(Line("", ""))
    }

    /**The edited text.

        Fails when a front-matter key changed that was not set or removed, when a section
        text did not land as asked, or when another section changed with it.*/
    fun text(): String {
        val before = checkNotNull(record.parsed)
        val after = parsed()
        fun kept(values: Map<String, Any?>) = values.filterKeys { it !in changedKeys }
        if (!same(kept(before.values), kept(after.values))) error("a key changed that was not to: ${record.file}")
        // A section that cannot be found counts as empty text, so asking for an empty section is
        // met when none exists.
        val asAsked = changedSections.all { (key, text) -> (after.known[key.id]?.let { after.textOf(it) } ?: "") == text }
        // A changed section can only leave the other sections' titles and texts the same if its
        // text added no heading and left no code fence open.
        if (!asAsked || textOthers(before) != textOthers(after)) throw RecordException(
            RecordException.Reason.TextBreaksSections,
            "the text has a heading or an open code fence: ${changedSections.keys}"
        )
        return lines.joinToString("") { it.text + it.end }
    }

    /**Titles and texts of the sections the edit did not change.*/
    private fun textOthers(text: FrontMatterText): List<Pair<String, String>> {
        val changed = text.known.filterKeys { SectionKey.of(it) in changedSections }.values.toSet()
        return text.scan.blocks.filter { it !in changed }.map { it.title to text.textOf(it) }
    }

    companion object {
        /**A comment behind a value: whitespace, then `#` to the end of the line.*/
        private val COMMENT = Regex("[ \\t]+#.*")

        /**The order in which known keys are placed.*/
        val ORDER = listOf(
            "bradania", "version", "id", "title", "created", "updated", "authors", "draft",
            "follows", "prediction_locked", "prediction_sha256", "due", "judgment",
            "judged", "next", "figures", "sections",
        )
    }
}
