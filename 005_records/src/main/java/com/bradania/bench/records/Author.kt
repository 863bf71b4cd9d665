package com.bradania.bench.records

/** An author and, optionally, what kind of author it is. */
data class Author(val name: String, val kind: Kind? = null) {
    /**
     * Unlike the other small enums here, Kind does not implement Choice.
     */
    enum class Kind(val id: String) { Person("person"), Agent("agent") }
}
