package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind

/** A tested question, with the test and fit specs of its figure. */
class Candidate(
    val id: String,
    val kind: FigureKind,
    val test: Map<String, Any?>?,
    val fit: Map<String, Any?>?,
    /** The question. */
    val name: Message,
    val then: Message?,
    val compared: Message?,
    val side: Message?,
    /** Lines on the test's assumptions; empty if none. */
    val assumes: List<Message>,
    val refusal: Message?,
)
