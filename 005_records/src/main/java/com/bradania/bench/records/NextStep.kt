package com.bradania.bench.records

/** What follows a judged record: `continue` | `change` | `stop`. */
enum class NextStep(override val id: String) : Choice {
    Continue("continue"),
    Change("change"),
    Stop("stop"),
    ;

    companion object {
        /** Only an exact id match counts. Null or any other value gives null. */
        fun of(id: Any?): NextStep? = entries.find { it.id == id }
    }
}
