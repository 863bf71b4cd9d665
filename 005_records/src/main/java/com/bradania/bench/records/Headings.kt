package com.bradania.bench.records

import java.util.regex.Pattern

/** Scan of a body's heading blocks. */
internal object Headings {
    class Scan(val title: Int?, val blocks: List<HeadingBlock>)

    private val FENCE = pattern("^ {0,3}(`{3,}|~{3,})")
    private val HEADING = pattern("^(#{1,6})[ \\t]+(.*?)(?:[ \\t]+#+)?[ \\t]*$")

    private fun pattern(regex: String): Pattern =
        Pattern.compile(regex, Pattern.UNIX_LINES)

    /**
     * Collect the level-2 heading blocks; the first level-1 heading is the title.
     * Headings inside fenced code blocks are content, not structure.
     */
    fun scan(lines: List<Line>, from: Int): Scan {
        var title: Int? = null
        var open: Pair<String, Int>? = null
        var fence: String? = null
        val blocks = mutableListOf<HeadingBlock>()

        fun close(at: Int) {
            open?.let { blocks += HeadingBlock(it.first, it.second, at) }
            open = null
        }

        for (i in from until lines.size) {
            val line = lines[i].normalized
            if (fence != null) {
                // Any line starting with three of the opening character closes the fence, whatever
                // its indentation.
                if (line.strip().startsWith(fence)) fence = null
                continue
            }
            val fenceStart = FENCE.matcher(line)
            if (fenceStart.lookingAt()) {
                // Only the fence character is kept, three times, so "````" is stored as "```".
                fence = fenceStart.group(1)!!.take(1).repeat(3)
                continue
            }
            val m = HEADING.matcher(line)
            // Only levels 1 and 2 shape the scan; deeper headings stay inside the open block.
            if (!m.lookingAt() || m.group(1)!!.length > 2) continue
            // A level-1 heading also ends the open block, even after the title is set.
            close(i)
            if (m.group(1)!!.length == 2) {
                open = m.group(2)!!.strip() to i
            } else if (title == null) {
                title = i
            }
        }
        /**
         * The last open block runs to the end of the lines. An unclosed fence hides every later
         * heading.
         */
        close(lines.size)
        return Scan(title, blocks)
    }

    /**
     * Split blocks by canonical key; a block without a key, or whose key is already taken,
     * counts as foreign.
     */
    fun keyed(
        blocks: List<HeadingBlock>,
        renamed: Map<String, String>,
    ): Pair<Map<String, HeadingBlock>, List<HeadingBlock>> {
        val known = mutableMapOf<String, HeadingBlock>()
        val foreign = mutableListOf<HeadingBlock>()
        for (block in blocks) {
            val key = SectionNames.keyOf(block.title, renamed)
            // The first block with a key keeps it; later blocks with that key go to foreign, in
            // order.
            if (key != null && key !in known) known[key] = block else foreign += block
        }
        return known to foreign
    }
}
