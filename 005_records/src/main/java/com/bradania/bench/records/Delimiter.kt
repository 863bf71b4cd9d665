package com.bradania.bench.records

/**
 * The character that splits a row.
 */
enum class Delimiter(
    override val id: String,
    val char: Char,
) : Choice {
    /**
     * None of these is a newline or quote, characters rows already gives a meaning.
     */
    Comma("comma", ','),
    Semicolon("semicolon", ';'),
    Tab("tab", '\t'),
}
