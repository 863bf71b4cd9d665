/*
 * Flattens an HTML string into a list of StyledRun pieces of text. Each run carries the italic,
 * bold, superscript and link state that was active when its text was read. read walks the input
 * once: it skips comments and declarations, turns tags into line breaks or changes to nesting
 * counters, and turns entities into code points, with tagAt, href, decoded and entity parsing the
 * pieces it meets. Text collects in one buffer shared by read's local helpers and becomes a new
 * run only when a tag changes the face.
 */
package com.bradania.bench.desktop.state

/**
 * Keeps the emphasis an HTML body carries when it is flattened to text, as a list of [StyledRun].
 *
 * Emphasis is remembered as a nesting depth per flag.
 */
object HtmlRuns {

    /**
     * Opening and closing tags of these names both request a soft line break, which breakLine adds
     * only when the text does not already end a line.
     */
    private val BLOCKS = setOf(
        "p", "div", "li", "ul", "ol", "tr", "table",
        "h1", "h2", "h3", "h4", "h5", "h6",
        "blockquote", "pre", "section", "article", "header", "footer", "dd", "dt", "dl", "body",
        "html",
    )

    // Everything inside these elements is dropped from the text.
    private val SKIPPED = setOf("head", "style", "script", "title", "template", "noscript")

    fun read(html: String): List<StyledRun> {
        val runs = mutableListOf<StyledRun>()
        val text = StringBuilder()
        var italic = 0
        var bold = 0
        var superscript = 0
        val links = ArrayList<String?>()
        var skipping = 0
        // Starting true keeps the first word from opening with a space, and only ever a single one.
        var lastWasSpace = true

        // Holds the face of the text now in the buffer; flush pairs it with that text, then takes
        // the face in force after the tag that caused the flush.
        var current = StyledRun("")

        fun face() = StyledRun(
            text = "",
            italic = italic > 0,
            bold = bold > 0,
            superscript = superscript > 0,
            href = links.lastOrNull(),
        )

        fun flush() {
            // An empty buffer makes no run, so several face-changing tags in a row leave no empty
            // runs.
            if (text.isNotEmpty()) runs += current.copy(text = text.toString())
            text.clear()
            current = face()
        }

        fun append(codePoint: Int) {
            if (skipping > 0) return
            when (codePoint) {
                ' '.code, '\t'.code, '\n'.code, '\r'.code, 12 -> if (!lastWasSpace) {
                    text.append(' ')
                    lastWasSpace = true
                }
                else -> {
                    text.appendCodePoint(codePoint)
                    lastWasSpace = false
                }
            }
        }

        fun breakLine(forced: Boolean) {
            if (skipping > 0) return
            // The line already counts as started when the buffer is empty and either nothing has
            // been emitted or the last run ends in a newline, or when the buffer ends in one. So
            // <p>a</p><p>b</p> gives a\nb\n: both opening tags add nothing and each </p> adds one
            // newline, while a<br><br>b always gets two.
            val already = (text.isEmpty() && (runs.isEmpty() || runs.last().text.endsWith("\n")))
                || text.endsWith("\n")
            if (forced || !already) text.append('\n')
            // A break is already a boundary, so run text after it must not open with one too.
            lastWasSpace = true
        }

        var i = 0
        while (i < html.length) {
            val c = html[i]
            when {
                c == '<' -> when {
                    html.startsWith("<!--", i) -> {
                        val end = html.indexOf("-->", i + 4)
                        // An unclosed comment swallows the rest of the input.
                        i = if (end < 0) html.length else end + 3
                    }
                    // A doctype or processing instruction is skipped up to the next >, regardless
                    // of quotes.
                    html.startsWith("<!", i) || html.startsWith("<?", i) -> {
                        val end = html.indexOf('>', i)
                        i = if (end < 0) html.length else end + 1
                    }
                    else -> {
                        val tag = tagAt(html, i)
                        if (tag == null) {
                            // A < that starts no tag name, as in a < b, stays in the text.
                            append(c.code); i++
                        } else {
                            i = tag.end
                            when {
                                tag.name in SKIPPED -> {
                                    // Self-closing skipped tags change nothing, and the depth is
                                    // clamped at zero so a stray closing tag cannot stop a later
                                    // opening tag from hiding its contents.
                                    if (!tag.selfClosing) skipping = (skipping + (if (tag.closing) -1 else 1)).coerceAtLeast(0)
                                    // Script text is raw, so a < inside it starts no tag; reading
                                    // resumes at its closing tag, or the rest of the input is skipped.
                                    if (tag.name == "script" && !tag.closing && !tag.selfClosing) {
                                        val close = html.indexOf("</script", i, ignoreCase = true)
                                        i = if (close < 0) html.length else close
                                    }
                                }
                                tag.name == "br" -> breakLine(forced = true)
                                tag.name in BLOCKS -> breakLine(forced = false)
                                else -> {
                                    // For a<b>b</b>c the face changes at both tags, giving the
                                    // runs a, b in bold, and c. A nested <b><b> only raises the
                                    // depth, so the face stays equal and no run is cut.
                                    val before = face()
                                    when (tag.name) {
                                        "i", "em" -> italic = (italic + (if (tag.closing) -1 else 1)).coerceAtLeast(0)
                                        "b", "strong" -> bold = (bold + (if (tag.closing) -1 else 1)).coerceAtLeast(0)
                                        "sup" -> superscript = (superscript + (if (tag.closing) -1 else 1)).coerceAtLeast(0)
                                        "a" -> if (tag.closing) {
                                            if (links.isNotEmpty()) links.removeAt(links.lastIndex)
                                        } else if (!tag.selfClosing) {
                                            // The href is pushed even when null, so an anchor
                                            // without one hides the outer link until its own
                                            // closing tag pops it; closing tags pop the innermost
                                            // entry.
                                            links += tag.href
                                        }
                                    }
                                    if (!face().sameFace(before)) flush()
                                }
                            }
                        }
                    }
                }
                c == '&' -> {
                    // An & that starts no recognized entity comes back as itself, with one
                    // character consumed.
                    val (codePoint, consumed) = entity(html, i)
                    append(codePoint)
                    i += consumed
                }
                else -> {
                    // Reading by code point keeps surrogate pairs together.
                    val codePoint = html.codePointAt(i)
                    append(codePoint)
                    i += Character.charCount(codePoint)
                }
            }
        }
        // Emits the text left after the last tag.
        flush()
        return runs
    }

    private class Tag(val name: String, val closing: Boolean, val selfClosing: Boolean, val href: String?, val end: Int)

    /**
     * Parses the tag starting with < at position at, or returns null when no ASCII letter follows
     * the < or </. Quotes are tracked so a > inside an attribute value does not end the tag; with
     * no closing > the tag runs to the end of input. selfClosing holds when the body ends in /,
     * and href is read only for opening a tags.
     */
    private fun tagAt(html: String, at: Int): Tag? {
        var i = at + 1
        val closing = i < html.length && html[i] == '/'
        if (closing) i++
        val nameStart = i
        while (i < html.length && (html[i] in 'a'..'z' || html[i] in 'A'..'Z' || html[i] in '0'..'9')) i++
        if (i == nameStart || html[nameStart] !in 'a'..'z' && html[nameStart] !in 'A'..'Z') return null
        val name = html.substring(nameStart, i).lowercase()

        val bodyStart = i
        var quote = 0.toChar()
        while (i < html.length) {
            val c = html[i]
            when {
                quote != 0.toChar() -> if (c == quote) quote = 0.toChar()
                c == '"' || c == '\'' -> quote = c
                c == '>' -> break
            }
            i++
        }
        val body = html.substring(bodyStart, i.coerceAtMost(html.length))
        val end = (i + 1).coerceAtMost(html.length)
        return Tag(
            name = name,
            closing = closing,
            selfClosing = body.trimEnd().endsWith("/"),
            href = if (name == "a" && !closing) href(body) else null,
            end = end,
        )
    }

    /**
     * Scans a tag body for the first attribute whose name lowercases to href and returns its value
     * with entities decoded, so <a HREF='x&amp;y'> gives x&y; it returns null when there is none.
     * Quoted values run to the matching quote or to the end of the body, and unquoted ones run to
     * the next whitespace.
     */
    private fun href(body: String): String? {
        var i = 0
        while (i < body.length) {
            while (i < body.length && (isAsciiSpace(body[i]) || body[i] == '/')) i++
            val nameStart = i
            while (i < body.length && !isAsciiSpace(body[i]) && body[i] != '=' && body[i] != '/' && body[i] != '>') i++
            val name = body.substring(nameStart, i).lowercase()
            while (i < body.length && isAsciiSpace(body[i])) i++
            var value = ""
            if (i < body.length && body[i] == '=') {
                i++
                while (i < body.length && isAsciiSpace(body[i])) i++
                if (i < body.length && (body[i] == '"' || body[i] == '\'')) {
                    val quote = body[i]; val close = body.indexOf(quote, i + 1)
                    val endQuote = if (close < 0) body.length else close
                    value = body.substring(i + 1, endQuote); i = endQuote + 1
                } else {
                    val start = i
                    while (i < body.length && !isAsciiSpace(body[i])) i++
                    value = body.substring(start, i)
                }
            }
            if (name == "href") return decoded(value)
            // A name with no value must still leave the scanner somewhere, or this never ends.
            if (i == nameStart) i++
        }
        return null
    }

    private fun isAsciiSpace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000C'

    private fun decoded(text: String): String {
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            if (text[i] == '&') {
                val (cp, consumed) = entity(text, i)
                out.appendCodePoint(cp); i += consumed
            } else {
                out.append(text[i]); i++
            }
        }
        return out.toString()
    }

    /**
     * Returns the code point and the length consumed for an entity at position at, trying at most
     * 12 characters from & to the semicolon. Anything unknown gives a literal & of length one. For
     * &#x41; it returns 0x41 with length 6. Zero, values above 0x10FFFF and surrogates become
     * U+FFFD but still consume the whole entity.
     */
    private fun entity(text: String, at: Int): Pair<Int, Int> {
        val semicolon = text.indexOf(';', at + 1)
        if (semicolon < 0 || semicolon - at > 12) return '&'.code to 1
        val body = text.substring(at + 1, semicolon)
        val codePoint = when {
            body.startsWith("#x") || body.startsWith("#X") ->
                body.drop(2).takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' } }
                    ?.toLong(16)
            body.startsWith("#") ->
                body.drop(1).takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }?.toLong()
            else -> NAMED[body]?.toLong()
        }
        return if (codePoint == null) '&'.code to 1
        else (if (codePoint in 1..0x10FFFF && codePoint !in 0xD800..0xDFFF) codePoint.toInt() else 0xFFFD) to semicolon - at + 1
    }

    /**
     * Only these names are recognized; any other named entity stays literal.
     */
    private val NAMED = mapOf(
        "amp" to 0x26, "lt" to 0x3C, "gt" to 0x3E, "quot" to 0x22, "apos" to 0x27,
        "nbsp" to 0xA0, "ldquo" to 0x201C, "rdquo" to 0x201D, "lsquo" to 0x2018, "rsquo" to 0x2019,
        "ndash" to 0x2013, "mdash" to 0x2014, "hellip" to 0x2026, "micro" to 0xB5, "deg" to 0xB0,
        "plusmn" to 0xB1, "times" to 0xD7, "minus" to 0x2212, "middot" to 0xB7, "laquo" to 0xAB,
        "raquo" to 0xBB, "shy" to 0xAD, "thinsp" to 0x2009, "ensp" to 0x2002, "emsp" to 0x2003,
    )
}
