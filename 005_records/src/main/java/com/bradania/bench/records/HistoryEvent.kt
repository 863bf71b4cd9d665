/*
 * Lists the history event kinds, each tied to its front-matter id.
 */
package com.bradania.bench.records

/** `prediction_locked` | `result_linked` | `result_unlinked` | `judged`. */
enum class HistoryEvent(val id: String) {
    PredictionLocked("prediction_locked"),
    ResultLinked("result_linked"),
    ResultUnlinked("result_unlinked"),
    Judged("judged"),
    ;

    companion object {
        /**
         * Unknown or non-string ids give null.
         */
        fun of(id: Any?): HistoryEvent? = entries.find { it.id == id }
    }
}
