package com.bradania.bench.records

import java.math.BigInteger
import org.snakeyaml.engine.v2.api.LoadSettings
import org.snakeyaml.engine.v2.api.lowlevel.Parse
import org.snakeyaml.engine.v2.events.AliasEvent
import org.snakeyaml.engine.v2.events.CollectionEndEvent
import org.snakeyaml.engine.v2.events.CollectionStartEvent
import org.snakeyaml.engine.v2.events.DocumentEndEvent
import org.snakeyaml.engine.v2.events.DocumentStartEvent
import org.snakeyaml.engine.v2.events.Event
import org.snakeyaml.engine.v2.events.MappingStartEvent
import org.snakeyaml.engine.v2.events.NodeEvent
import org.snakeyaml.engine.v2.events.ScalarEvent
import org.snakeyaml.engine.v2.events.StreamEndEvent
import org.snakeyaml.engine.v2.events.StreamStartEvent
import org.snakeyaml.engine.v2.exceptions.YamlEngineException

/**
 * Reads the restricted YAML these files use from the events of `snakeyaml-engine`, keeping the
 * UTF-16 offsets of every node. Aliases, anchors, tags, directives, a second document, keys that
 * are no strings or that repeat, and characters outside the allowed set are not read on; [refuse]
 * says so with a [NotReadableException].
 */
object CoreYaml {

    /** Collections nested deeper than this are refused. */
    private const val MAX_DEPTH = 100

    /**
     * Plain-scalar resolution: null, booleans, integers (decimal, `0o` octal, `0x` hex), floats,
     * infinities and NaN.
     */
    private val NULL = Regex("~|null|Null|NULL|")
    /**
     * Only lowercase counts; "True" stays text.
     */
    private val BOOL = Regex("true|false")
    private val INT = Regex("[-+]?[0-9]+|0o[0-7]+|0x[0-9a-fA-F]+")
    private val FLOAT = Regex("[-+]?(?:\\.[0-9]+|[0-9]+(?:\\.[0-9]*)?)(?:[eE][-+]?[0-9]+)?")
    private val INFINITE = Regex("[-+]?\\.(?:inf|Inf|INF)")
    private val NOT_A_NUMBER = Regex("\\.(?:nan|NaN|NAN)")

    /**
     * Any character outside these ranges (tabs and other control characters included) makes the
     * file refused.
     */
    private val REFUSED =
        Regex(
            "[^\\x0A\\x0D\\x20-\\x7E" +
                "\\xA0-\\u2027\\u202A-\\uD7FF\\uE000-\\uFEFE\\uFF00-\\uFFFD\\x{10000}-\\x{10FFFF}]",
        )

    /** The label names the input in the parser's messages. */
    private val settings = LoadSettings.builder().setLabel("the file").build()

    /**
     * The value of a plain scalar: `null`, a Boolean, a Long or BigInteger, a Double, or the text
     * itself.
     */
    fun resolve(plain: String): Any? =
        when {
            NULL.matches(plain) -> null
            BOOL.matches(plain) -> plain == "true"
            // INT is tested before FLOAT, so "12" becomes a Long, not 12.0.
            INT.matches(plain) ->
                when {
                    // "0o17" gives integer("17", 8) = 15. "0x1F" gives 31. Neither form takes a
                    // sign.
                    plain.startsWith("0o") -> integer(plain.substring(2), 8)
                    plain.startsWith("0x") -> integer(plain.substring(2), 16)
                    else -> integer(plain, 10)
                }
            // "1e3" has no point but matches here and gives 1000.0.
            FLOAT.matches(plain) -> plain.toDouble()
            INFINITE.matches(plain) ->
                if (plain.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
            NOT_A_NUMBER.matches(plain) -> Double.NaN
            else -> plain
        }

    /** The digits as a Long where they fit, otherwise as a [BigInteger]. */
    private fun integer(digits: String, radix: Int): Number =
        digits.toLongOrNull(radix) ?: BigInteger(digits, radix)

    /**
     * A document's top-level mapping with the span of each key; an empty document gives an empty
     * mapping.
     */
    fun mapping(text: String): YamlMapping {
        val root = tree(text) ?: return YamlMapping(emptyMap(), emptyList(), false)
        val entries = root.entries.map { YamlEntry(it.key, it.keyStart, it.end) }
        return YamlMapping(root.value, entries, root.isFlow)
    }

    /**
     * The whole document's tree with spans, or `null` for an empty document. Anything not read on
     * throws [NotReadableException].
     */
    fun tree(text: String): YamlNode.Mapping? {
        try {
            // Checked before parsing so the message names the code point. A tab reads "U+0009",
            // and a lone surrogate is refused too.
            REFUSED.find(text)?.let { refuse(String.format("U+%04X (write it escaped, in double quotes)", it.value.codePointAt(0))) }
            val reader = Reader(text, Parse(settings).parseString(text).iterator())
            return reader.document()
        } catch (problem: YamlEngineException) {
            // The parser's message, joined onto one line.
            val message = problem.message.orEmpty()
            refuse(message.lines().joinToString(" ") { it.trim() })
        }
    }

    /** Throws the refusal every unsupported construct ends in. */
    private fun refuse(what: String): Nothing =
        throw NotReadableException("not the YAML these files use: $what", Problem.Kind.Parser)

    /** Walks the parser's events into [YamlNode]s, keeping spans as UTF-16 offsets. */
    private class Reader(
        private val text: String,
        private val events: Iterator<Event>,
    ) {
        /** Collections currently open around the node being read. */
        private var depth = 0

        /** The end offset of the content read last. */
        private var contentEnd = 0

        /**
         * One document without directives; its root has to be a mapping or empty, and a second
         * document is refused.
         */
        fun document(): YamlNode.Mapping? {
            check(events.next() is StreamStartEvent)
            val first = events.next()
            // A stream with no document reads as empty.
            if (first is StreamEndEvent) return null
            val directives = first as DocumentStartEvent
            if (directives.specVersion.isPresent || directives.tags.isNotEmpty()) refuse("a directive (%YAML or %TAG)")
            val root = node(events.next())
            check(events.next() is DocumentEndEvent)
            // Anything but the stream end after the first document is a second document.
            if (events.next() !is StreamEndEvent) refuse("a second document")
            if (root is YamlNode.Mapping) return root
            // An empty document reads as no mapping; any other root value is refused.
            if (root.value != null) throw NotReadableException("the YAML is no mapping (key: value lines)")
            return null
        }

        private fun node(event: Event): YamlNode {
            // Aliases, anchors and tags are refused.
            if (event is AliasEvent) refuse("an alias (${event.alias})")
            val node = event as NodeEvent
            node.anchor.ifPresent { refuse("an anchor ($it)") }
            return when (node) {
                is ScalarEvent -> scalar(node)
                is CollectionStartEvent -> {
                    node.tag.ifPresent { refuse("a tag ($it)") }
                    // Not restored on refusal, because refuse throws and the Reader is dropped.
                    depth++
                    if (depth > MAX_DEPTH) refuse("nested more than 100 deep")
                    // Counts open flow collections for the `?` check in scalar().
                    if (node.isFlow) flows++
                    val start = offset(node.startMark.get().index)
                    val collection =
                        if (node is MappingStartEvent) {
                            mapping(start, isFlow = node.isFlow)
                        } else {
                            sequence(start, isFlow = node.isFlow)
                        }
                    if (node.isFlow) flows--
                    depth--
                    collection
                }
                else -> throw IllegalStateException("unexpected $event")
            }
        }

        /**
         * A scalar with its span. An empty plain scalar is `null` with an empty span at the end of
         * what came before; a block scalar's span stops before its trailing whitespace.
         */
        private fun scalar(event: ScalarEvent): YamlNode.Scalar {
            event.tag.ifPresent { refuse("a tag ($it)") }
            if (event.isPlain && event.value.isEmpty()) {
                // Leaves contentEnd as it was, so the next span is not moved by an empty value.
                return YamlNode.Scalar(null, contentEnd, contentEnd, true, false)
            }
            // An unquoted lone `-`, a leading `?`, or a `?` inside a flow collection is refused.
            if (event.isPlain && (event.value == "-" || event.value.startsWith("?") || "?" in event.value && flows > 0)) {
                refuse("an unquoted ${event.value}")
            }
            val start = offset(event.startMark.get().index)
            val end = offset(event.endMark.get().index)
            contentEnd = end
            val isBlock = event.isLiteral || event.isFolded
            if (isBlock) {
                // The end mark of a literal or folded scalar lies past its trailing newlines. For
                // "|\n  a\n\n" the span stops right after `a`.
                val spanText = text.substring(start, end)
                contentEnd = start + spanText.trimEnd().length
            }
            // Only plain scalars are resolved. A quoted `'12'` stays the text "12".
            val value = if (event.isPlain) resolve(event.value) else event.value
            return YamlNode.Scalar(value, start, contentEnd, false, isBlock)
        }

        private fun sequence(
            start: Int,
            isFlow: Boolean,
        ): YamlNode.Sequence {
            val items = mutableListOf<YamlNode>()
            while (true) {
                val event = events.next()
                if (event is CollectionEndEvent) {
                    ends(event)
                    return YamlNode.Sequence(items, isFlow, start, contentEnd)
                }
                items += node(event)
            }
        }

        private fun mapping(
            start: Int,
            isFlow: Boolean,
        ): YamlNode.Mapping {
            val entries = LinkedHashMap<String, YamlNode.Entry>()
            while (true) {
                val event = events.next()
                if (event is CollectionEndEvent) {
                    ends(event)
                    // LinkedHashMap keeps the keys in the order written.
                    return YamlNode.Mapping(entries.values.toList(), isFlow, start, contentEnd)
                }
                // Taken before node() reads the key, since converting a mark moves the offset
                // cursor forward.
                val keyStart = offset(event.startMark.get().index)
                // A key written after an explicit `?` indicator is refused.
                if (text.substring(0, keyStart).trimEnd(' ').endsWith("?")) refuse("a question mark in front (quote it)")
                val key = node(event).value
                // An empty key resolves to null and `1:` to a Long, so both are refused here.
                if (key !is String) refuse("the key ${pythonRepr(key)} is no string (quote it)")
                if (key in entries) refuse("the key ${pythonRepr(key)} is there twice")
                // Saved before the value is read, because reading the value moves contentEnd.
                val keyEnd = contentEnd
                val value = node(events.next())
                entries[key] = YamlNode.Entry(key, keyStart, keyEnd, value)
            }
        }

        /**
         * A collection end with a width (a closing bracket) moves the end past it; a zero-width
         * end keeps the end of the last child.
         */
        private fun ends(event: CollectionEndEvent) {
            val line = event.endMark.get().index
            // Block collections end with a zero-width mark (start equals end). A flow `]` or `}`
            // spans one code point, so the end moves past it.
            if (event.startMark.get().index < line) contentEnd = offset(line)
        }

        /** The last converted mark: its code-point index and its UTF-16 offset. */
        private var markIndex = 0
        private var markOffset = 0

        /** Flow collections currently open around the node being read. */
        private var flows = 0

        /**
         * Converts the parser's code-point index into a UTF-16 offset, continuing from the last
         * mark and starting over from zero when a mark lies before it.
         */
        private fun offset(codePoints: Int): Int {
            // offsetByCodePoints is only walked forward from the last mark here, so an earlier
            // mark restarts from zero.
            if (codePoints < markIndex) {
                markIndex = 0
                markOffset = 0
            }
            // Walks forward from the last mark. For "é😀a", code-point index 2 (the `a`) gives
            // UTF-16 offset 3, since the emoji takes two chars.
            markOffset = text.offsetByCodePoints(markOffset, codePoints - markIndex)
            markIndex = codePoints
            return markOffset
        }
    }
}
