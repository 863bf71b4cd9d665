package com.bradania.bench.records

/** The decimal mark and the character it stands for. */
enum class DecimalMark(override val id: String, val char: Char) : Choice {
    /**
     * Point reads 1.5 and Comma reads 1,5 for the same number.
     */
    Point("point", '.'),
    Comma("comma", ','),
}
