package com.bradania.bench.workbench

/** The chosen answer joined with its readable description. */
sealed interface Analysis {

    /** No answer has been chosen yet. */
    data object None : Analysis

    /** The chosen answer; [result] holds its result lines, when there are any. */
    class Chosen(
        val id: String?,
        val name: Message,
        val then: Message?,
        val compared: Message?,
        val side: Message?,
        val result: List<Message>?,
    ) : Analysis
}
