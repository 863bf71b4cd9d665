package com.bradania.bench.records

import kotlin.math.min

/**
 * A YAML file, kept as its text and changed only where the values asked for differ.
 *
 * Every edit works out where the value sits and what sits around it, and changes only what
 * has to change: a value is replaced where it stands, a new key goes in at the place the
 * order gives it, and a removed value goes out with its lines.
 */
class YamlEdit(
    private val original: String,
    private val order: (path: List<String>) -> List<String>?,
) {
    var text = original
        private set
    private var wanted = CoreYaml.mapping(original).values
    /**
     * Added lines use the file's first line break, "\n" when it has none.
     */
    private val newline = Regex("\r\n|\n|\r").find(original)?.value ?: "\n"
    private val step: Int

    init {
        val root = CoreYaml.tree(original)
        // The indentation that new blocks use: the file's first nested step when it is 1 to 8,
        // else 2.
        step = root?.firstStep()?.takeIf { it in 1..8 } ?: 2
    }

    /** Set [value] at [path], creating the sections that are missing, as far in as needed. */
    fun set(path: List<String>, value: Any?) {
        require(path.isNotEmpty())
        val found = find(path)

        // An empty scalar is written even when its value already matches, so the key gets a
        // written value.
        if (found != null && same(found.value, value) && !(found is YamlNode.Scalar && found.isEmpty())) return

        if (found is YamlNode.Mapping && value is Map<*, *> && value.isNotEmpty()) {
            val keys = order(path)
            @Suppress("UNCHECKED_CAST")
            (value as Map<String, Any?>).forEach { (key, part) -> set(path + key, part) }
            // Keys that the order does not list are kept. With no order at all, every key missing
            // from [value] goes. The names come from the tree read before the loop; remove looks
            // each one up again.
            found.entries.map { it.key }
                .filter { it !in value && keys?.contains(it) ?: true }
                .forEach { remove(path + it) }
            return
        }

        if (found is YamlNode.Sequence && value is List<*> && changeItems(path, found, value))
            return

        // [wanted] follows every change, so that finish can compare against it.
        wanted = changed(wanted, path, value)
        // For a.b.c in a file with only a, the parent path is [a], the key is b and [missing] is
        // {c: value}.
        val parentPath = deepest(path.dropLast(1))
        val parent = find(parentPath)
        val key = path[parentPath.size]
        val rest = path.drop(parentPath.size + 1)

        // The value nested in the sections that are still missing below the key.
        val missing = rest.foldRight(value) { name, holding -> mapOf(name to holding) }

        if (parent is YamlNode.Scalar && parent.isEmpty()) {
            write(parentPath, mapOf(key to missing))
            return
        }
        require(parent is YamlNode.Mapping) { "${parentPath.joinToString(".")} is no mapping" }

        if (parent[key] != null) write(parentPath + key, missing) else insert(parent, parentPath, key, missing)
    }

    /** Remove the value at [path] — and with it a section that would be left empty. */
    fun remove(path: List<String>) {
        val parent = find(path.dropLast(1)) as? YamlNode.Mapping ?: return
        val entry = parent[path.last()] ?: return

        // Climbs while each section holds only this entry. A top-level key is removed on its own,
        // so the root stays.
        if (parent.entries.size == 1 && path.size > 1) {
            // The section would be left empty: remove it instead.
            remove(path.dropLast(1))
            return
        }

        wanted = removed(wanted, path)
        val position = parent.entries.indexOf(entry)
        if (parent.isFlow) removeFlow(parent.entries.map { it.keyStart to it.flowEnd() }, position)
        else removeLines(parent.entries.map { it.keyStart to it.end }, position)
    }

    /** The edited text, after checking that it reads as the values asked for. */
    fun finish(): String {
        val now = CoreYaml.mapping(text).values
        // Throws IllegalStateException when the re-read text differs from [wanted].
        check(same(now, wanted)) { "the edit would say something else than was asked: $now instead of $wanted" }
        return text
    }

    /** The longest start of [path] that exists in the file. */
    private fun deepest(path: List<String>): List<String> = (path.size downTo 0)
        .map { path.take(it) }
        .first { find(it) != null }

    private fun root(): YamlNode.Mapping =
        CoreYaml.tree(text) ?: throw IllegalArgumentException("nothing in the file to edit")

    /**
     * Descends only through mappings; null when a key is missing or a step is no mapping.
     */
    private fun find(path: List<String>): YamlNode? =
        path.fold(root() as YamlNode?) { node, key -> (node as? YamlNode.Mapping)?.get(key)?.node }

    private fun replace(from: Int, to: Int, with: String) {
        // Every replace shifts the offsets that follow it, so node positions hold only until the
        // next edit. That is why the helpers call find again, re-reading the text, after each
        // change.
        text = text.substring(0, from) + with + text.substring(to)
    }

    // ── values ──────────────────────────────────────────────────────────────────────

    /**
     * Change a sequence in place to [value] where that is possible: by appending items,
     * by changing a few items, or by removing items. Returns false when the whole list
     * has to be written instead.
     */
    private fun changeItems(path: List<String>, sequence: YamlNode.Sequence, value: List<*>): Boolean {
        val items = sequence.value
        if (items.isEmpty() || value.isEmpty()) return false
        // The length of the common start. When it covers every old item, the rest of [value] is
        // appended, so [a, b] to [a, b, c] appends c.
        val kept = items.indices.takeWhile { it < value.size && same(items[it], value[it]) }.size
        if (kept == items.size) {
            value.drop(kept).forEach { append(path, it) }
            return true
        }
        // Same length with at most half the items different: change those items alone.
        if (value.size == items.size) {
            val differing = items.indices.count { !same(items[it], value[it]) }
            // With 4 items, 2 differing are changed one by one; 3 differing fall through.
            if (2 * differing <= items.size) {
                items.indices.filter { !same(items[it], value[it]) }.forEach { changeItem(path, it, value[it]) }
                return true
            }
        }
        // Items removed: those matching [value] in order stay, the rest are removed from the end.
        val stay = mutableListOf<Int>()
        var next = 0
        for (index in items.indices) {
            if (next < value.size && same(items[index], value[next])) {
                stay += index
                next++
            }
        }
        if (next < value.size) return false
        // Removing from the highest index down keeps the indices of the items still to remove
        // valid.
        for (index in items.indices.reversed())
            if (index !in stay) removeItem(path, index)
        return true
    }

    private fun changeItem(path: List<String>, index: Int, item: Any?) {
        val sequence = find(path) as YamlNode.Sequence
        val items = sequence.value.mapIndexed { at, old -> if (at == index) item else old }
        wanted = changed(wanted, path, items)
        val whole = sequence.items[index]
        when {
            whole is YamlNode.Scalar && (whole.isEmpty() || whole.isBlock()) -> write(path, items)
            // A block item is replaced up to the end of its last line.
            !sequence.isFlow && whole !is YamlNode.Scalar && !isFlow(whole) ->
                replace(whole.start, lineEnd(whole), YamlText.flow(item))
            else -> replace(whole.start, whole.end, YamlText.flow(item))
        }
    }

    private fun isFlow(node: YamlNode) =
        node is YamlNode.Mapping && node.isFlow || node is YamlNode.Sequence && node.isFlow

    /** One more item below the last, written behind a copy of the last item's dash. */
    private fun append(path: List<String>, item: Any?) {
        val sequence = find(path) as YamlNode.Sequence
        val last = sequence.items.last()
        // The dash, with its indentation, is copied only from a block item that is not empty and
        // has nothing but the dash before it.
        val dash = if (!sequence.isFlow && (last !is YamlNode.Scalar || !last.isEmpty()))
            text.substring(lineStart(last.start), last.start).takeIf { DASH.matches(it) }
        else null
        wanted = changed(wanted, path, sequence.value + item)
        when {
            sequence.isFlow -> replace(last.end, last.end, ", " + YamlText.flow(item))
            dash != null -> {
                val line = lineEnd(last)
                replace(line, line, newline + dash + YamlText.flow(item))
            }
            // No dash to copy: the whole list is written.
            else -> write(path, sequence.value + item)
        }
    }

    /** Removes the item at [index] from the sequence at [path]. */
    private fun removeItem(path: List<String>, index: Int) {
        val sequence = find(path) as YamlNode.Sequence
        val rest = sequence.value.filterIndexed { at, _ -> at != index }
        wanted = changed(wanted, path, rest)
        val places = sequence.items.map { it.start to it.end }
        if (sequence.isFlow) {
            removeFlow(places, index)
            return
        }
        val empty = sequence.items.any { it is YamlNode.Scalar && it.isEmpty() }
        // With an empty item, or anything but a dash before the item, the whole list is written
        // instead.
        val dash = !empty && DASH.matches(text.substring(lineStart(places[index].first), places[index].first))
        if (dash) {
            // Each item counts from its dash on, so its whole lines go.
            removeLines(places.map { text.indexOf('-', lineStart(it.first)) to it.second }, index)
            return
        }
        write(path, rest)
    }

    /**
     * Replace the value of the existing key at [path] with [value], on the key's line or
     * below it. A comment behind the key is kept.
     */
    private fun write(path: List<String>, value: Any?) {
        val parent = find(path.dropLast(1)) as YamlNode.Mapping
        val entry = parent[path.last()]!!
        val old = entry.node

        if (parent.isFlow) {
            val written = YamlText.flow(value)
            when {
                old is YamlNode.Scalar && old.isEmpty() -> {
                    val colon = colon(entry)
                    if (colon == null) replace(entry.keyEnd, entry.keyEnd, ": $written")
                    else replace(colon, colon, " $written")
                }
                else -> replace(old.start, old.end, written)
            }
            return
        }

        val colon = colon(entry)!!
        val column = entry.keyStart - lineStart(entry.keyStart)
        // Only a key at the top level has depth 0.
        val written = afterColon(value, column, path.size - 1)
        val line = endOfLine(entry.keyEnd)
        // The old value counts as inline when it is non-empty, starts on the key's line and is no
        // block scalar.
        val inline = (old !is YamlNode.Scalar || !old.isEmpty()) && old.start < line && (old !is YamlNode.Scalar || !old.isBlock())

        when {
            // The value stays on the key's line.
            inline && !written.startsWith(newline) -> replace(
                old.start, old.end,
                written.trimStart().let { if (old.start == colon) " $it" else it }
            )
            // A value on the key's line becomes a block below it; a comment behind it
            // stays on the key's line.
            inline -> {
                // The comment is put before the new block lines, so it stays on the key's line.
                val comment = text.substring(old.end, endOfLine(old.end)).takeIf { COMMENT.matches(it) }.orEmpty()
                replace(colon, endOfLine(old.end), comment + written)
            }
            else -> {
                val empty = old is YamlNode.Scalar && old.isEmpty()
                // A comment on the key's line is kept, unless the old value is a block scalar.
                val comment = if (old is YamlNode.Scalar && old.isBlock()) ""
                else text.substring(colon, endOfLine(entry.keyEnd)).takeIf { COMMENT.matches(it) }.orEmpty()
                val head = if (empty) endOfLine(entry.keyEnd) else lineEnd(old)
                replace(
                    colon, head,
                    comment.takeIf { written.startsWith(newline) }.orEmpty() + written +
                        comment.takeUnless { written.startsWith(newline) }.orEmpty()
                )
            }
        }
    }

    /** Adds a new [key] to [parent], after the keys that [order] ranks before it. */
    private fun insert(parent: YamlNode.Mapping, parentPath: List<String>, key: String, value: Any?) {
        val keys = order(parentPath)
        val rank = keys?.indexOf(key) ?: -1
        // An unranked key goes after the last entry. A ranked one goes after the highest-ranked
        // entry that ranks before it, or first when there is none. Order [a, b, c] with entries c,
        // a puts b after a.
        val after = if (rank < 0) parent.entries.lastOrNull()
        else parent.entries.filter { 0 <= keys!!.indexOf(it.key) && keys.indexOf(it.key) < rank }
            .maxByOrNull { keys!!.indexOf(it.key) }

        if (parent.isFlow) {
            val written = "${YamlText.flow(key)}: ${YamlText.flow(value)}"
            when {
                parent.entries.isEmpty() -> replace(parent.start, parent.end, "{$written}")
                after != null -> {
                    val end = after.flowEnd()
                    // After an empty value's colon, a space keeps the comma off the colon.
                    replace(end, end, if (text[end - 1] == ':') " , $written" else ", $written")
                }
                else -> {
                    val before = parent.entries.first().keyStart
                    replace(before, before, "$written, ")
                }
            }
            return
        }

        val column = parent.entries.first().let { it.keyStart - lineStart(it.keyStart) }
        val written = "${YamlText.flow(key)}:${afterColon(value, column, parentPath.size)}"

        if (after != null) {
            val end = lineEnd(after)
            replace(end, end, newline + " ".repeat(column) + written)
        } else {
            val before = parent.entries.first().keyStart
            replace(before, before, written + newline + " ".repeat(column))
        }
    }

    /**
     * What is written behind the colon of a key at [column]: a value behind a space, or
     * indented lines below the key.
     *
     * A mapping goes below the key when it has more than two keys at the top level, or
     * when it holds nested mappings or lists of mappings.
     */
    private fun afterColon(value: Any?, column: Int, depth: Int): String {
        val indent = newline + " ".repeat(column + step)
        // A top-level key given {a: 1, b: 2, c: 3} gets block lines. The same at depth 1, with no
        // nested mappings, stays behind the colon.
        if (value is Map<*, *> && value.isNotEmpty() && depth == 0 && value.size > 2 ||
            value is Map<*, *> && value.isNotEmpty() && value.values.any {
                it is Map<*, *> && it.isNotEmpty() || isListOfMaps(it)
            }
        ) {
            @Suppress("UNCHECKED_CAST")
            return (value as Map<String, Any?>).entries.joinToString("") { (key, part) ->
                indent + "${YamlText.flow(key)}:${afterColon(part, column + step, depth + 1)}"
            }
        }
        // A list of mappings gets one line per item, each item in flow style.
        if (isListOfMaps(value))
            return (value as List<*>).joinToString("") { indent + "- " + YamlText.flow(it) }
        return " " + YamlText.value(value)
    }

    /**
     * Empty mappings and empty lists do not count.
     */
    private fun isListOfMaps(value: Any?) = value is List<*> && value.isNotEmpty() && value.all { it is Map<*, *> && it.isNotEmpty() }

    // ── removals ────────────────────────────────────────────────────────────────────

    /** One item or entry out of a flow collection, together with its comma. */
    private fun removeFlow(items: List<Pair<Int, Int>>, index: Int) {
        val (start, end) = items[index]
        if (index < items.lastIndex) {
            val next = items[index + 1].first
            // Only spaces and the comma lie between: remove up to the next item.
            if (text.substring(end, next).none { it == '\n' || it == '\r' || it == '#' })
                replace(start, next, "")
            else {
                // A line break or comment follows: remove up to the comma, then the line if it is left empty.
                replace(start, commaAfter(end)!!, "")
                tidyLine(start)
            }
        } else {
            val before = items.getOrNull(index - 1)?.second
            if (before == null) replace(start, end, "")
            else if (text.substring(before, start).none { it == '\n' || it == '\r' || it == '#' })
                // The comma before the last item goes with it.
                replace(before, end, "")
            else {
                val comma = commaAfter(end)
                replace(start, comma ?: end, "")
                tidyLine(start)
            }
        }
    }

    /**
     * Skips spaces, line breaks and comments. Returns the offset after the comma, or null at any
     * other character or at the end.
     */
    private fun commaAfter(end: Int): Int? {
        var at = end
        while (at < text.length) when (text[at]) {
            ' ', '\n', '\r' -> at++
            '#' -> at = endOfLine(at)
            ',' -> return at + 1
            else -> return null
        }
        return null
    }

    private fun YamlNode.Entry.flowEnd(): Int {
        val value = node
        // An entry without a value ends after its colon, or at its key when there is none.
        return if (value is YamlNode.Scalar && value.isEmpty()) colon(this) ?: keyEnd else end
    }

    /** Removes the line at [at] when nothing but blanks or a comment is left on it. */
    private fun tidyLine(at: Int) {
        val from = lineStart(at)
        val to = endOfLine(at)
        // Only a line with nothing but blanks before [at] is removed, with its line break.
        if (text.substring(from, at).isBlank()) {
            val rest = text.substring(at, to)
            if (rest.isBlank() || COMMENT_ONLY.matches(rest)) replace(from, afterLine(to), "")
        }
    }

    /** A block item or entry out of the file, with the whole lines it stands on. */
    private fun removeLines(items: List<Pair<Int, Int>>, index: Int) {
        val (start, end) = items[index]
        val begin = lineStart(start)
        if (text.substring(begin, start).isNotBlank()) {
            // Something else stands before it on the line: remove only up to the next one.
            replace(start, items[index + 1].first, "")
            return
        }
        val stop = endOfLine(end)
        // On the last line of the text, the break before it goes. So "a: 1\nb: 2" loses "\nb: 2"
        // and becomes "a: 1". On the only line, just the line goes.
        val gone = if (afterLine(stop) == stop && begin > 0) {
            // The text ends on this line: the line break before it goes instead.
            val cut = if (text.startsWith("\r\n", begin - 2)) begin - 2 else begin - 1
            cut to stop
        } else begin to afterLine(stop)
        replace(gone.first, gone.second, "")
    }

    private fun lineStart(offset: Int) = text.lastIndexOfAny(LINE_ENDS, offset - 1) + 1
    private fun endOfLine(offset: Int) = text.indexOfAny(LINE_ENDS, offset).let { if (it < 0) text.length else it }
    /**
     * A "\r\n" counts as one break, and the result never passes the text's end.
     */
    private fun afterLine(end: Int) = if (text.startsWith("\r\n", end)) end + 2 else min(end + 1, text.length)

    /** The end of the line on which the node ends. */
    private fun lineEnd(node: YamlNode) = endOfLine(node.end)
    private fun lineEnd(entry: YamlNode.Entry) = endOfLine(entry.end)

    /** The offset right after the colon behind the entry's key, if there is one. */
    private fun colon(entry: YamlNode.Entry): Int? = COLON.matchAt(text, entry.keyEnd)?.let { entry.keyEnd + it.value.length }

    /** The indentation of the first nested block mapping, relative to its key. */
    private fun YamlNode.firstStep(): Int? {
        if (this !is YamlNode.Mapping || isFlow) return null
        return entries.firstNotNullOfOrNull {
            val node = it.node
            when {
                // A key at column 0 with its mapping at column 4 gives 4.
                node is YamlNode.Mapping && !node.isFlow -> (node.start - lineStart(node.start)) - (it.keyStart - lineStart(it.keyStart))
                else -> node.firstStep()
            }
        }
    }

    companion object {
        private val LINE_ENDS = charArrayOf('\n', '\r')
        /** Spaces and line breaks up to a colon. */
        private val COLON = Regex("""[ \r\n]*:""")
        /** A comment behind a value, up to the line's end. */
        private val COMMENT = Regex(""" +#.*""")
        /**
         * Unlike COMMENT, this needs no space before the #.
         */
        private val COMMENT_ONLY = Regex(""" *#.*""")

        /** The dash of a block sequence item with the spaces around it. */
        private val DASH = Regex(""" *- +""")

        /**
         * A non-mapping on the way is replaced by a mapping: changed({a: 1}, [a, b], 2) gives {a:
         * {b: 2}}.
         */
        fun changed(values: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> =
            if (path.size == 1) values + (path[0] to value)
            else values + (path[0] to changed(values[path[0]].asMap(), path.drop(1), value))

        fun removed(values: Map<String, Any?>, path: List<String>): Map<String, Any?> =
            if (path.size == 1) values - path[0]
            else values + (path[0] to removed(values[path[0]].asMap(), path.drop(1)))

        /**
         * Anything but a mapping reads as empty.
         */
        private fun Any?.asMap(): Map<String, Any?> =
            @Suppress("UNCHECKED_CAST") (this as? Map<String, Any?>).orEmpty()
    }
}
