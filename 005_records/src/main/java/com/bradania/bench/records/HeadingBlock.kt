package com.bradania.bench.records

/**
 * One heading block of a record body: from its title line up to the next heading of the same
 * or a shallower level.
 */
internal data class HeadingBlock(val title: String, val headingLine: Int, val end: Int) {
    /**
     * The heading line itself is excluded, so the body starts one line below.
     */
    val start: Int get() = headingLine + 1
}
