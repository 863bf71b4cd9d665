package com.bradania.bench.desktop.state

import com.bradania.family.FamilyParagraphLink

/**
 * Turns pasted clipboard content into written grounds: every link to a
 * family paragraph becomes one block, quoted with the text before it or,
 * when there is none, with the passage's own words.
 */
object Paste {

    /**
     * A link found in plain text: a markdown `[words](url)` link, a LaTeX
     * `%` line with an optional ``...'' quote line below it, or a bare
     * http(s) address.
     */
    private sealed interface Found {
        val start: Int
        val end: Int

        class Markdown(override val start: Int, override val end: Int,
                       val words: String, val url: String) : Found
        class Latex(override val start: Int, override val end: Int,
                    val url: String, val quote: String?, val locator: String?) : Found
        class Bare(override val start: Int, override val end: Int,
                   val url: String) : Found
    }

    fun read(plain: String?, html: String?): List<Grounds.Block> {
        // HTML wins only when it yields at least one block; otherwise the plain text is used.
        val rich = if (html != null) fromRich(HtmlRuns.read(html)) else emptyList()
        if (rich.isNotEmpty()) return rich
        return fromPlain(lf(plain ?: ""))
    }

    /** One block per passage; later blocks for the same passage are dropped. */
    private fun distinct(blocks: List<Grounds.Block>): List<Grounds.Block> =
        blocks.distinctBy { it.passageId }

    internal fun fromRich(runs: List<StyledRun>): List<Grounds.Block> {
        val text = runs.joinToString("") { it.text }
        // Offsets of each run in the joined text, plus the total length at the end. For example,
        // runs "ab" and "cde" give [0, 2, 5], so starts[k + 1] is valid for every run.
        val starts = runs.runningFold(0) { at, run -> at + run.text.length }
        // References: maximal runs carrying the same link.
        val refs = ArrayList<Triple<Int, Int, String>>()
        var i = 0
        while (i < runs.size) {
            val href = runs[i].href
            if (href != null && FamilyParagraphLink.parse(href) != null) {
                var j = i
                // A link split over several styled runs with the same href becomes one reference.
                while (j + 1 < runs.size && runs[j + 1].href == href) j++
                refs += Triple(starts[i], starts[j + 1], href)
                i = j + 1
            } else i++
        }
        val blocks = ArrayList<Grounds.Block>()
        var prev = 0
        for ((start, end, href) in refs) {
            // refs only holds hrefs that parsed above.
            val link = FamilyParagraphLink.parse(href)!!
            // The quote is searched only between the end of the previous reference and this one,
            // so text that was already cited is never quoted again.
            val (qs, qe) = Quotes.range(text, prev, start)
            val quote = MarkdownText.of(slice(runs, starts, qs, qe), styled = true).trim()
            val cite = MarkdownText.of(slice(runs, starts, start, end), styled = true).trim()
            blocks += Grounds.written(
                quote.ifEmpty { MarkdownText.escape(MarkdownText.fold(Grounds.quoteOf(link)).trim()) },
                cite,
                Grounds.safeUrl(href, link),
                link,
            )
            prev = end
        }
        return distinct(blocks)
    }

    private fun slice(runs: List<StyledRun>, starts: List<Int>, from: Int, to: Int): List<StyledRun> {
        val out = ArrayList<StyledRun>()
        for (k in runs.indices) {
            // Clips run k to [from, to). Runs outside the range give a < b false and are skipped,
            // and partly covered runs keep their style on the cut text.
            val a = maxOf(from, starts[k]); val b = minOf(to, starts[k + 1])
            if (a < b) out += runs[k].copy(text = runs[k].text.substring(a - starts[k], b - starts[k]))
        }
        return out
    }

    internal fun fromPlain(text: String): List<Grounds.Block> {
        val refs = ArrayList<Found>()
        val used = ArrayList<IntRange>()
        // LaTeX first: a % line is a citation exactly when the line is
        // one URL; the line right below may hold its ``...'' quote,
        // followed by a \cite[page] or (page) locator.
        val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
        val lines = text.split("\n")
        var li = 0
        while (li < lines.size) {
            val url = latexLink(lines[li])
            if (url == null) { li++; continue }
            val quote = lines.getOrNull(li + 1)?.let(::latexQuote)
            val end = if (quote != null) starts[li + 1] + lines[li + 1].length
                      else starts[li] + lines[li].length
            refs += Found.Latex(starts[li], end, url, quote?.first, quote?.second)
            used += (starts[li] until end)
            // Skips the quote line so it is not read again as a % line.
            li += if (quote != null) 2 else 1
        }
        // Markdown links that do not start inside a LaTeX citation.
        for (m in MarkdownLinks.find(text)) {
            // Only the start is tested, so a link that begins outside a LaTeX citation is kept.
            if (used.any { m.start in it }) continue
            if (FamilyParagraphLink.parse(m.url) != null) {
                refs += Found.Markdown(m.start, m.end, m.text, m.url)
                used += m.start until m.end
            }
        }
        for ((start, end) in bareLinks(text)) {
            // Markdown links whose URL is not a family link are not recorded in used, so an
            // address inside them can still become a Bare block.
            if (used.any { start in it }) continue
            val url = text.substring(start, end)
            if (FamilyParagraphLink.parse(url) != null) refs += Found.Bare(start, end, url)
        }
        // The three passes collect refs out of order, and prev needs them in text order.
        refs.sortBy { it.start }
        val blocks = ArrayList<Grounds.Block>()
        var prev = 0
        for (ref in refs) {
            when (ref) {
                is Found.Markdown -> {
                    val link = FamilyParagraphLink.parse(ref.url)!!
                    val (a, b) = Quotes.range(text, prev, ref.start)
                    val quote = MarkdownText.fold(text.substring(a, b)).trim()
                    blocks += Grounds.written(
                        quote.ifEmpty { plainQuote(link) },
                        MarkdownText.fold(ref.words).trim(),
                        Grounds.safeUrl(ref.url, link),
                        link,
                    )
                }
                is Found.Latex -> {
                    val link = FamilyParagraphLink.parse(ref.url)!!
                    val quote = ref.quote?.let { MarkdownText.escape(MarkdownText.fold(it).trim()) } ?: ""
                    blocks += Grounds.written(
                        quote.ifEmpty { plainQuote(link) },
                        MarkdownText.escape(Grounds.citationOf(link, ref.locator)),
                        Grounds.safeUrl(ref.url, link),
                        link,
                    )
                }
                is Found.Bare -> {
                    val link = FamilyParagraphLink.parse(ref.url)!!
                    // A bare URL carries no words of its own: the quote
                    // comes from the linked passage and the citation is empty.
                    blocks += Grounds.written(plainQuote(link), "", Grounds.safeUrl(ref.url, link), link)
                }
            }
            prev = ref.end
        }
        return distinct(blocks)
    }

    private fun plainQuote(link: FamilyParagraphLink): String =
        MarkdownText.escape(MarkdownText.fold(Grounds.quoteOf(link)).trim())

    // \cite[page] right after the closing quotes, on the same line.
    private val CITE = Regex("""\\cite\[([^\]\n]*)]""")
    // (page) right after the closing quotes, on the same line.
    private val PAGE = Regex("""\(([^)\n]*)\)""")

    /** The URL of a `% url` line, or null when the line is anything else. */
    private fun latexLink(line: String): String? {
        val t = line.trim(' ', '\t')
        if (!t.startsWith("%")) return null
        val url = t.substring(1).trim(' ', '\t')
        // Any whitespace rules the line out, so "% see url" is not a citation.
        if (url.isEmpty() || url.any { it in " \t\n\u000b\u000C\r" }) return null
        return url.takeIf { FamilyParagraphLink.parse(it) != null }
    }

    /** A ``...'' quote and its optional locator. Quotes nest: each ``
     *  raises the depth, and the quote ends at the '' that brings it
     *  back to zero. */
    private fun latexQuote(line: String): Pair<String, String?>? {
        val t = line.trimStart(' ', '\t')
        if (!t.startsWith("``")) return null
        var depth = 1
        var j = 2
        while (j < t.length) {
            if (t.startsWith("``", j)) { depth++; j += 2 }
            else if (t.startsWith("''", j)) {
                // Breaks with j on the closing '', so the words are t[2, j) and the tail starts at
                // j + 2. For example, "``a ``b'' c'' (4)" gives "a ``b'' c" and the locator "4".
                if (--depth == 0) break
                j += 2
            } else j++
        }
        // An unclosed quote yields null, and the % line then stands alone.
        if (depth != 0) return null
        val words = Latex.unescape(t.substring(2, j))
        val tail = t.substring(j + 2).trimStart(' ', '\t')
        // The locator must open the tail, and \cite[...] is tried before (...).
        val page = CITE.matchAt(tail, 0)?.groupValues?.get(1)
            ?: PAGE.matchAt(tail, 0)?.groupValues?.get(1)
        // A blank locator becomes null.
        return words to page?.let { Latex.unescape(it).trim() }?.takeIf { it.isNotEmpty() }
    }

    // Bare http(s) addresses: an address ends at the first delimiter
    // (space, line break, quote, paren, bracket), minus the trailing
    // punctuation that ends the sentence rather than the address.
    private const val URL_END = " \t\n\u000b\u000C\r<>\"'()[]{}"
    private const val TRAILING = ".,:;!?*_~"

    private fun bareLinks(text: String): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < text.length) {
            val len = when {
                text.regionMatches(i, "https://", 0, 8, true) -> 8
                text.regionMatches(i, "http://", 0, 7, true) -> 7
                else -> 0
            }
            if (len == 0) { i++; continue }
            var j = i + len
            while (j < text.length && text[j] !in URL_END) j++
            while (j > i + len && text[j - 1] in TRAILING) j--
            out += i to j
            // The scan resumes after the address. Trimming stops at the scheme, so j is always
            // past i and the loop always advances.
            i = j
        }
        return out
    }

}
