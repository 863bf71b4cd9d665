package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.SectionKey
import com.bradania.family.BenchAnswer
import com.bradania.family.BenchIndex
import com.bradania.family.FamilyParagraphLink
import java.io.ByteArrayOutputStream

/** Normalises CR LF and lone CR line breaks to LF. */
internal fun lf(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

/** The same, as an extension. */
@JvmName("lfOf")
internal fun String.lf(): String = lf(this)

/**
 * Reads and writes grounds: blockquote paragraphs that quote a passage and end
 * in exactly one markdown link to a family paragraph.
 *
 * ```
 * > quoted text [(citation, p. 5)](paragraph link)
 * ```
 *
 * Marks (HTML comments) standing after a ground record what the app found for it.
 */
object Grounds {

    /** Sections no answer may change once the prediction is locked. */
    private val LOCKED: Set<SectionKey> = setOf(SectionKey.Prediction, SectionKey.Criteria)

    /**
     * Before the lock every section accepts answers; after it, only sections outside LOCKED do.
     */
    fun accepts(record: RecordFile, key: SectionKey): Boolean =
        !record.isPredictionLocked || key !in LOCKED

    /**
     * Where an answer for [wanted] lands: the question section once the
     * prediction is locked and [wanted] is one of the locked sections.
     */
    fun target(record: RecordFile, wanted: SectionKey): Target =
        if (accepts(record, wanted)) Target(wanted, moved = false)
        else Target(SectionKey.Question, moved = true)

    data class Target(val key: SectionKey, val moved: Boolean)

    /** What adding one or several blocks would write into where they land. */
    class Adding(
        val target: Target,
        val before: String,
        val after: String,
        /** The blocks actually written. A block whose passage is already in the section adds nothing. */
        val added: List<Block>,
        /** The record added to: as read, or as written once [changed] was written. */
        val record: RecordFile,
    ) {
        val changed: Boolean get() = after != before
    }

    /**
     * Adds [blocks] to the section [wanted] lands in, once each, each followed
     * by the mark [marks] gives it. The target is computed once, so all blocks
     * land in the same section.
     */
    fun adding(
        record: RecordFile,
        wanted: SectionKey,
        blocks: List<Block>,
        marks: (Block) -> String? = { null },
    ): Adding {
        val target = target(record, wanted)
        val text = record.section(target.key)?.text ?: ""
        val before = text.lf()
        // The passages are taken before any block is added, so only passages new to the section
        // count as added.
        val had = of(before).mapTo(HashSet(), Block::passageId)
        // add skips passages already present, so a passage repeated within blocks is written once.
        // distinctBy below mirrors that.
        val after = blocks.fold(before) { text, block -> add(text, block, marks(block)) }
        // A block whose passage was already in the section is not reported as added.
        val added = blocks.filterNot { it.passageId in had }.distinctBy(Block::passageId)
        return Adding(target, before, after, added, record)
    }

    /** Adds [blocks] to [key]'s section of [record] and writes it when that changes it. */
    fun paste(files: StudyFiles, record: RecordFile, key: SectionKey, blocks: List<Block>): Adding =
        written(files, adding(record, key, blocks))

    /** Adds one [block], followed by [mark], where [wanted] lands, and writes it when that changes it. */
    fun receive(files: StudyFiles, record: RecordFile, wanted: SectionKey, block: Block, mark: String?): Adding =
        written(files, adding(record, wanted, listOf(block)) { mark })

    private fun written(files: StudyFiles, adding: Adding): Adding {
        if (!adding.changed) return adding
        val record = files.setSections(adding.record, mapOf(adding.target.key to adding.after))
        return Adding(adding.target, adding.before, adding.after, adding.added, record)
    }

    /** [record] with [block] taken out of [key]'s section; the record as it is when that changes nothing. */
    fun remove(files: StudyFiles, record: RecordFile, key: SectionKey, block: Block): RecordFile {
        val text = record.section(key)?.text ?: return record
        val without = remove(text, block)
        if (without == text.lf()) return record
        return files.setSections(record, mapOf(key to without))
    }

    /** What binding wrote: the grounds whose state changed, as [boundIn] gives them, and the record. */
    class Bound(val bound: List<Pair<String, String>>, val record: RecordFile)

    /** Marks every keyed section's grounds with what [answers] says about their passages, writing only the marks. */
    fun bindNow(files: StudyFiles, record: RecordFile, answers: (String) -> BenchAnswer?): Bound {
        var written = record
        val bound = mutableListOf<Pair<String, String>>()
        for (section in record.sections) {
            val key = section.key ?: continue
            val before = section.text.lf()
            val after = answered(before) { answers(it.passageId) }
            if (after == before) continue
            written = files.writer.setSectionMarks(written, key, after)
            bound += boundIn(before, after)
        }
        return Bound(bound, written)
    }

    /** The state word a block's ground reads as. */
    fun stateOf(block: Block): String = when (block.ground) {
        is Ground.Found -> "bound"
        is Ground.Unverified -> "unverified"
        Ground.NotLooked -> "unlooked"
    }

    /**
     * The grounds whose state changed from [section] to [answered], as
     * (reason, edition id) pairs: "found" for a found ground, the reason for an
     * unverified one with a reason in [BOUND_REASONS].
     */
    fun boundIn(section: String, answered: String): List<Pair<String, String>> {
        val before = of(section).associate { it.passageId to it.ground }
        return of(answered).mapNotNull { block ->
            val ground = block.ground
            when {
                // An unchanged ground is not reported.
                before[block.passageId] == ground -> null
                ground == Ground.Found -> "found" to block.link.edition.id
                ground is Ground.Unverified && ground.reason in BOUND_REASONS ->
                    ground.reason to block.link.edition.id
                else -> null
            }
        }
    }

    /** The unverified reasons [boundIn] reports. */
    private val BOUND_REASONS: Set<String> =
        setOf("no_passage", "not_found", "no_text")

    /** Every ground a section carries, in order. */
    fun of(section: String): List<Block> {
        val layout = Layout(section.lf())
        return layout.blocks.map(Layout.Found::block)
    }

    /**
     * The grounds standing after the last line of other writing in [section],
     * or none when the section does not end with grounds. With [pictures],
     * picture lines do not count as writing.
     */
    fun trailing(section: String, pictures: Boolean): List<Block> {
        val layout = Layout(section.lf())
        val start = trailStart(layout.kept, pictures) ?: return emptyList()
        return layout.blocks
            .filter { it.first >= start }
            .map { it.block }
    }

    /**
     * The ground [text] is, read back the way it is written:
     *
     * ```
     * > quote [(citation)](paragraph link)
     * ```
     *
     * Null when [text] holds a blank line or a mark, or is not exactly one ground.
     */
    fun parse(text: String): Block? {
        val lines = text.lf().split("\n")
        // Rejecting blank lines and marks restricts the text to one paragraph with nothing after
        // it.
        if (lines.any { it.isBlank() || Marks.isMark(it) }) return null
        return blockOf(lines, emptyList(), place = -1)
    }

    /** [text] with every markdown link to a family paragraph replaced by its link text. */
    fun withoutAddresses(text: String): String {
        val links = MarkdownLinks.find(text)
            .filter { FamilyParagraphLink.parse(it.url) != null }
        if (links.isEmpty()) return text
        val out = StringBuilder(text.length)
        var at = 0
        for (m in links) {
            out.append(text, at, m.start).append(m.text)
            at = m.end
        }
        return out.append(text, at, text.length).toString()
    }

    /** The family paragraph links [text] names, in order, repeats included. */
    fun linksIn(text: String): List<FamilyParagraphLink> =
        MarkdownLinks.find(text).mapNotNull { FamilyParagraphLink.parse(it.url) }

    /**
     * The ground block for [link]: [quote] and [citation] folded, trimmed and
     * escaped, and [url] kept when it is a safe address of the same paragraph.
     */
    fun block(
        link: FamilyParagraphLink,
        quote: String,
        citation: String,
        url: String = link.url,
    ): Block = written(
        quote = MarkdownText.escape(MarkdownText.fold(quote).trim()),
        citation = MarkdownText.escape(MarkdownText.fold(citation).trim()),
        url = safeUrl(url, link),
        link = link,
    )

    /** The ground block for [url], or null when it is not a family paragraph link. */
    fun block(url: String, quote: String, citation: String): Block? {
        val link = FamilyParagraphLink.parse(url) ?: return null
        return block(link, quote, citation, url)
    }

    internal fun written(
        quote: String,
        citation: String,
        url: String,
        link: FamilyParagraphLink,
    ): Block {
        // An empty citation falls back to the one the link itself gives.
        val labelled = citation.ifEmpty { MarkdownText.escape(citationOf(link, null)) }
        // With an empty quote the line is "> [citation](url)", without a leading space.
        val line = "> ${if (quote.isEmpty()) "" else "$quote "}[$labelled]($url)"
        // Writing is checked by reading back. If escaping left a second family paragraph link, or
        // none, parse gives null and this throws.
        return parse(line)
            ?: error("a written ground does not read back: $line")
    }

    /** The citation a link gives: `(cite, p. N)`, with [locator] in place of the page when given. */
    internal fun citationOf(link: FamilyParagraphLink, locator: String?): String =
        "(${link.cite?.let { "$it, " } ?: ""}${locator ?: "p. ${link.page.coerceAtLeast(1)}"})"

    /**
     * The quotation a link carries, with an ellipsis appended when it is
     * exactly 60 code points long.
     */
    internal fun quoteOf(link: FamilyParagraphLink): String {
        val cut = link.q ?: return ""
        // Counting is in code points, so a surrogate pair counts once. Only exactly 60 gets the
        // ellipsis; 59 or 61 are returned as they are.
        return if (cut.codePointCount(0, cut.length) == 60) "$cut…" else cut
    }

    /**
     * [found] trimmed, when it is made of URL-safe characters only and names
     * the same paragraph as [link]; otherwise the link's own address.
     */
    internal fun safeUrl(found: String, link: FamilyParagraphLink): String {
        val trimmed = found.trim()
        // The address is kept only if it parses to a link equal to the given one. Otherwise the
        // link's own url replaces it.
        return if (trimmed.isNotEmpty() && trimmed.all { it in URL_SAFE } &&
            FamilyParagraphLink.parse(trimmed) == link) trimmed else link.url
    }

    /**
     * [section] with [block] appended after one blank line, followed by [mark]
     * on its own line when given. A section that already holds the block's
     * passage is returned unchanged.
     */
    fun add(section: String, block: Block, mark: String? = null): String {
        val prepared = section.lf()
        // Duplicates are judged by passage, not by text, so a different quote of the same passage
        // is not added.
        if (of(prepared).any { it.passageId == block.passageId }) return prepared
        // Dropping trailing blanks first ensures exactly one blank line separates the new block.
        val lines = prepared.split("\n").dropLastWhile(String::isBlank)
        val own = mark?.let { "\n$it" } ?: ""
        val written = block.text + own
        // An empty or blank section becomes just the block, with no leading blank line.
        if (lines.all { it.isBlank() }) return written
        return lines.joinToString("\n") + "\n\n" + written
    }

    /**
     * [section] without [block] and the marks standing after it. Runs of blank
     * lines left behind collapse to one, and blank lines at either end are
     * dropped. A block that is not there leaves the section as it is.
     */
    fun remove(section: String, block: Block): String {
        val prepared = section.lf()
        val layout = Layout(prepared)
        val target = layout.blocks
            .firstOrNull { it.place == block.place && it.block.text == block.text }
            // Otherwise the first block with the same text.
            ?: layout.blocks.firstOrNull { it.block.text == block.text }
            ?: return prepared
        // Every mark placed with the paragraph is erased, not only the block's own marks.
        val erase = (target.rawLines + layout.marksOf(target.place)).toSet()
        val lines = layout.raw.filterIndexed { index, _ -> index !in erase }
        val out = mutableListOf<String>()
        for (line in lines) {
            if (line.isBlank() && out.lastOrNull()?.isBlank() == true) continue
            out.add(line)
        }
        return out
            .dropWhile(String::isBlank)
            .dropLastWhile(String::isBlank)
            .joinToString("\n")
    }

    /**
     * The mark recording [answer] for [link], or null when there is no answer,
     * or the answer is not on the device or still pending.
     */
    fun mark(link: FamilyParagraphLink, answer: BenchAnswer?): String? {
        answer ?: return null
        val reason = when (answer.status) {
            BenchAnswer.Status.FOUND -> return found(link, answer)
            BenchAnswer.Status.NO_PASSAGE -> "no_passage"
            BenchAnswer.Status.NO_TEXT -> "no_text"
            BenchAnswer.Status.NOT_IN_LIBRARY -> "not_found"
            BenchAnswer.Status.NOT_ON_DEVICE, BenchAnswer.Status.PENDING -> return null
        }
        return "<!-- bradania:unverified reason=$reason edition=\"${link.edition.id}\" doc=\"${encode(link.doc)}\" -->"
    }

    /**
     * The `from` mark of a found answer: where the app found the passage.
     * Null when the answer has no marker page or no mode.
     */
    private fun found(link: FamilyParagraphLink, answer: BenchAnswer): String? {
        val page = answer.markerPage ?: return null
        val mode = answer.mode ?: return null
        val attrs = mutableListOf(
            "v=1",
            quoted("doc", link.doc),
        )
        answer.file?.let { if (it.isNotEmpty()) attrs.add(quoted("file", it)) }
        answer.hash?.let { if (it.isNotEmpty()) attrs.add(quoted("hash", it)) }
        answer.group?.let { if (it.isNotEmpty()) attrs.add(quoted("group", it)) }
        // A negative marker page is written as 0.
        attrs.add("page=${page.coerceAtLeast(0)}")
        // Every mode other than READING is written as "pdf".
        attrs.add("mode=${if (mode == BenchAnswer.Mode.READING) "reading" else "pdf"}")
        answer.ann?.let { if (it.isNotEmpty()) attrs.add(quoted("ann", it)) }
        answer.block?.let { if (it.isNotEmpty()) attrs.add(quoted("block", it)) }
        // Only a well-formed range is written.
        answer.range?.let { if (BenchAnswer.isRange(it)) attrs.add("range=$it") }
        attrs.add(quoted("edition", link.edition.id))
        answer.mann?.let { if (it.isNotEmpty()) attrs.add(quoted("mann", it)) }
        return "<!-- bradania:from ${attrs.joinToString(" ")} -->"
    }

    /**
     * [section] with every ground that is not yet found marked with what
     * [answerOf] says about it: its first own mark is replaced, further own
     * marks are dropped, and a ground without own marks gets the mark after its
     * last line.
     */
    fun answered(
        section: String,
        answerOf: (Block) -> BenchAnswer?,
    ): String {
        val layout = Layout(section.lf())
        // Lines are addressed by index, since equal lines may repeat.
        val replace = linkedMapOf<Int, String?>()
        val insert = linkedMapOf<Int, String>()
        for (found in layout.blocks) {
            val block = found.block
            // A found ground is never re-marked, so its from mark is never overwritten.
            if (block.ground == Ground.Found) continue
            // With no answer, or one that gives no mark (pending, not on device, found without
            // page or mode), the ground is left untouched.
            val marked = mark(block.link, answerOf(block)) ?: continue
            val own = layout.ownMarksOf(found)
            if (own.isEmpty()) {
                insert[found.rawLines.last()] = marked
                continue
            }
            replace[own.first()] = marked
            for (occurrence in own.drop(1)) replace[occurrence] = null
        }
        // When nothing changes, the text comes back with line endings normalized but otherwise as
        // it was.
        if (replace.isEmpty() && insert.isEmpty()) return section.lf()
        return buildList {
            layout.raw.forEachIndexed { index, line ->
                if (index in replace) replace[index]?.let(::add) else add(line)
                // A ground without own marks gets its new mark right after its last raw line.
                insert[index]?.let(::add)
            }
        }.joinToString("\n")
    }

    /**
     * [text] cut around the grounds it ends with: the lines ahead of its first
     * line of writing, the writing, and the grounds. Null when it does not end
     * with grounds. With [pictures], picture lines do not count as writing.
     */
    fun split(text: String, pictures: Boolean): Pictures.Split? {
        val lines = text.split("\n")
        val from = trailStart(lines, pictures) ?: return null
        // trailStart returned non-null, so a non-blank ground line exists here.
        val first = lines.indices.first {
            lines[it].isNotBlank() && (!pictures || !Pictures.isPicture(lines[it]))
        }
        // The grounds start at or before the first writing, so there is nothing to split off as
        // writing.
        if (from <= first) {
            // No writing ahead of the grounds.
            val head = lines.take(first).dropWhile(String::isBlank)
            val before = head.dropLastWhile(String::isBlank)
            val after = lines.drop(first).dropLastWhile(String::isBlank)
            return Pictures.Split(before, "", after, gapBefore = head.drop(before.size))
        }
        val last = from - 1
        val head = lines.take(first).dropWhile(String::isBlank)
        val tail = lines.drop(last + 1).dropLastWhile(String::isBlank)
        val before = head.dropLastWhile(String::isBlank)
        val after = tail.dropWhile(String::isBlank)
        return Pictures.Split(
            before,
            lines.subList(first, last + 1).joinToString("\n"),
            after,
            head.drop(before.size),
            tail.take(tail.size - after.size),
        )
    }

    /**
     * Percent-encodes [value] for an attribute: UTF-8 bytes outside [SAFE]
     * become `%XX`, and so does a hyphen right after a written hyphen, so the
     * result never holds `--`.
     */
    internal fun encode(value: String): String = buildString {
        var afterHyphen = false
        for (byte in value.toByteArray(Charsets.UTF_8)) {
            val char = byte.toInt().toChar()
            // Only ASCII bytes can pass, since UTF-8 lead and continuation bytes are negative as
            // Byte. So "é" (C3 A9) becomes "%C3%A9", and a hyphen right after a written hyphen is
            // escaped too: "a--b" gives "a-%2Db". This keeps the value from holding "--", which
            // would break the HTML comment the mark lives in.
            val safe = byte >= 0 && char in SAFE && (char != '-' || !afterHyphen)
            if (safe) {
                append(char)
            } else {
                append('%')
                // toInt sign-extends, so the mask keeps only the nibble. For byte 0xC3 (-61),
                // shifting gives 0xFFFFFFFC, and "and 15" leaves 12, which is 'C'.
                append(HEX[byte.toInt() shr 4 and 15])
                append(HEX[byte.toInt() and 15])
            }
            // This is only set by a hyphen written as itself, so "---" becomes "-%2D-": the
            // escaped middle hyphen lets the third one through.
            afterHyphen = char == '-' && safe
        }
    }

    /** Undoes [encode]; a `%` without two hex digits after it is kept as text. */
    internal fun decode(value: String): String {
        if ('%' !in value) return value
        val out = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            val char = value[index]
            if (char == '%' && index + 2 < value.length && hex(value[index + 1]) >= 0 && hex(value[index + 2]) >= 0) {
                out.write(hex(value[index + 1]) * 16 + hex(value[index + 2]))
                index += 3
                continue
            }
            // Literal characters go in as their UTF-8 bytes, so decoded %XX bytes and plain text
            // join into one byte stream. A surrogate pair is consumed as one code point.
            out.writeBytes(String(Character.toChars(value.codePointAt(index))).toByteArray(Charsets.UTF_8))
            index += Character.charCount(value.codePointAt(index))
        }
        // Decoding does not throw on malformed UTF-8. Bytes that don't form valid UTF-8 come out
        // as replacement characters.
        return out.toByteArray().decodeToString()
    }

    private fun hex(char: Char): Int = when (char) {
        in '0'..'9' -> char - '0'
        in 'A'..'F' -> char - 'A' + 10
        in 'a'..'f' -> char - 'a' + 10
        else -> -1
    }

    /** A ground as read from a section — one paragraph of it. */
    data class Block(
        val text: String,
        val quote: String,
        val citation: String,
        val url: String,
        val link: FamilyParagraphLink,
        /** The own marks standing after this block in the text it was read from, verbatim. */
        val marks: List<String> = emptyList(),
        internal val place: Int = -1,
    ) {
        val passageId: String get() = BenchIndex.passageId(link)
        val quoteText: String get() = MarkdownText.plain(quote)
        val citationText: String get() = MarkdownText.plain(citation)

        /**
         * What the block's marks say: found when any is a `from` mark, else
         * unverified with the reason of the first `unverified` mark, else not
         * looked at.
         */
        val ground: Ground
            get() {
                val parsed = marks.map { Marks.Mark(it, text, place) }
                // A from mark wins wherever it stands among the marks.
                if (parsed.any { it.kind == "from" }) return Ground.Found
                val unverified = parsed.firstOrNull { it.kind == "unverified" }
                return if (unverified != null) {
                    // An unverified mark without a reason reads as the empty reason, which boundIn
                    // does not report.
                    Ground.Unverified(unverified.attributes["reason"] ?: "")
                } else {
                    Ground.NotLooked
                }
            }
    }

    /**
     * The text as lines: marks set apart, the remaining lines cut into
     * paragraphs, and the paragraphs that read as grounds.
     */
    private class Layout(text: String) {
        val raw: List<String> = text.split("\n")
        private val isMark = raw.map(Marks::isMark)

        /** Raw indices of the lines that are not marks. */
        private val keptAt: List<Int> = raw.indices.filter { !isMark[it] }
        val kept: List<String> = keptAt.map { raw[it] }

        private val paragraphs: List<IntRange> = Grounds.paragraphs(kept)

        /** Each mark's raw index with the place of the last paragraph starting before it. */
        private val markPlaces: List<Pair<Int, Int>> =
            raw.indices.filter { isMark[it] }.map { line ->
                val keptBefore = keptAt.count { it < line }
                line to paragraphs.indexOfLast { it.first < keptBefore }
            }

        val blocks: List<Found> = paragraphs.withIndex().mapNotNull { (place, lines) ->
            val slice = kept.subList(lines.first, lines.last + 1)
            val block = blockOf(slice, emptyList(), place) ?: return@mapNotNull null
            // Only marks naming this link's edition and doc, with no cite, count as the block's
            // own. Other marks with the paragraph still count for marksOf.
            val own = marksOf(place).map { raw[it] }.filter { Grounds.isOwn(it, block.link) }
            Found(block.copy(marks = own), place, lines.first, lines.map { keptAt[it] })
        }

        class Found(
            val block: Block,
            val place: Int,
            val first: Int,
            /** The raw rows this paragraph occupies, in order. */
            val rawLines: List<Int>,
        )

        /** Raw indices of the marks placed with the paragraph at [place]. */
        fun marksOf(place: Int): List<Int> =
            markPlaces.filter { it.second == place }.map(Pair<Int, Int>::first)

        /** Raw indices of the marks with [found]'s paragraph that speak for its block. */
        fun ownMarksOf(found: Found): List<Int> =
            marksOf(found.place).filter { Grounds.isOwn(raw[it], found.block.link) }
    }

    /** Runs of consecutive non-blank [lines], as index ranges. */
    internal fun paragraphs(lines: List<String>): List<IntRange> {
        val runs = mutableListOf<IntRange>()
        var open = -1
        // Running one index past the end, with "" as a sentinel, closes a run that reaches the
        // last line.
        for (index in 0..lines.size) {
            val text = if (index < lines.size) lines[index] else ""
            if (text.isNotBlank() && open < 0) open = index
            if (text.isBlank() && open >= 0) {
                runs.add(open until index)
                open = -1
            }
        }
        return runs
    }

    /**
     * The index after the last line of other writing, or null when no ground
     * line stands there or later. With [pictures], picture lines do not count
     * as writing.
     */
    private fun trailStart(lines: List<String>, pictures: Boolean): Int? {
        val onGrounds = groundLines(lines)
        val last = lines.indices.lastOrNull {
            lines[it].isNotBlank() && (!pictures || !Pictures.isPicture(lines[it])) && it !in onGrounds
        }
        val start = (last ?: -1) + 1
        return if (onGrounds.any { it >= start }) start else null
    }

    /** Indices of the lines belonging to a paragraph that reads as a ground. */
    private fun groundLines(lines: List<String>): Set<Int> = paragraphs(lines)
        .filter { blockOf(lines.subList(it.first, it.last + 1), emptyList(), -1) != null }
        .flatMap { it.toList() }
        .toSet()

    /**
     * The ground [lines] form: all of them quote lines, holding exactly one
     * family paragraph link; null otherwise.
     */
    private fun blockOf(
        lines: List<String>,
        marks: List<String>,
        place: Int,
    ): Block? {
        if (lines.isEmpty() || lines.any { !isQuoteLine(it) }) {
            return null
        }
        // Joining with a space lets a link broken across quote lines still be found.
        val attributed = lines.joinToString(separator = " ") { quoteContent(it) }
        val links = MarkdownLinks.find(attributed)
            .mapNotNull { found -> FamilyParagraphLink.parse(found.url)?.let { found to it } }
        // Zero links, or two or more family paragraph links, make this not a ground. Other
        // markdown links are allowed.
        val (link, found) = links.singleOrNull() ?: return null
        // The quote is only the text before the link; anything after the link is dropped.
        // link.start indexes the joined text, not the raw lines.
        val quote = MarkdownText.fold(attributed.substring(0, link.start)).trim()
        return Block(
            text = lines.joinToString(separator = "\n"),
            quote = quote,
            citation = MarkdownText.fold(link.text).trim(),
            url = link.url,
            link = found,
            marks = marks,
            place = place,
        )
    }

    /** Whether [line] is a blockquote line. */
    private fun isQuoteLine(line: String): Boolean =
        line.trimStart(' ', '\t').startsWith(">")

    /** The text under one blockquote marker. */
    private fun quoteContent(line: String): String =
        line.trimStart(' ', '\t').removePrefix(">").removePrefix(" ")

    /**
     * Whether the mark on [line] speaks for [link]: it has no cite of its own
     * and names the link's edition and document.
     */
    private fun isOwn(line: String, link: FamilyParagraphLink): Boolean {
        val mark = Marks.Mark(line, "", -1)
        return mark.cite == null && mark.edition == link.edition.id && mark.doc == link.doc
    }

    private fun quoted(key: String, value: String): String =
        "$key=\"${encode(value)}\""

    /** The characters a kept block address may consist of. */
    private const val URL_SAFE: String =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~%:/#?&=+,;!*\$@"

    private const val SAFE: String =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._~:/+-"

    private const val HEX: String = "0123456789ABCDEF"
}
