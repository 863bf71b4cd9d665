package com.bradania.bench.workbench

/**
 * One repeated word, ready to show.
 *
 * [isEvent] is null when it is not known whether the word is an event.
 */
class EventWord(
    val text: String,
    val count: Int,
    val isEvent: Boolean?,
    val isGuess: Boolean,
    internal val isFormats: Boolean,
)
