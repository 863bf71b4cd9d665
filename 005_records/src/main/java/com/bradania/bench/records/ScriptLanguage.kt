package com.bradania.bench.records

// the languages a script can be written in
enum class ScriptLanguage(
    override val id: String,
) : Choice {
    /**
     * Each id is the lowercase string exposed through Choice.
     */
    R("r"),
    Python("python"),
}
