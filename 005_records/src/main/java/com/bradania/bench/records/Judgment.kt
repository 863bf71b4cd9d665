package com.bradania.bench.records

/** How a record's outcome compares with what was predicted. */
enum class Judgment(val id: String) {
    AsPredicted("as_predicted"),
    NotAsPredicted("not_as_predicted"),
    Undecided("undecided"),
    ;

    companion object {
        /**
         * Matching uses ==, so only the exact id string matches. Anything else gives null.
         */
        fun of(id: Any?): Judgment? = entries.find { it.id == id }
    }
}
