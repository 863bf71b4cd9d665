/*
 * Lists the known record section kinds, each with a lowercase text id.
 */
package com.bradania.bench.records

enum class SectionKey(
    val id: String,
) {
    Question("question"),
    Prediction("prediction"),
    Criteria("criteria"),
    Tried("tried"),
    Result("result"),
    Judgment("judgment"),
    Next("next"),
    Why("why"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; unknown ids give null.
         */
        fun of(id: String): SectionKey? = entries.firstOrNull { it.id == id }
    }
}
