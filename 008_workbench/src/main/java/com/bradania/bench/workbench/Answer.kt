package com.bradania.bench.workbench

/** What the shell draws of one answer to the question being asked. */
class Answer(
    val id: String,
    val names: List<String>,
    val isChosen: Boolean,
    val refusal: Message?,
    val answers: TestAnswers,
)
