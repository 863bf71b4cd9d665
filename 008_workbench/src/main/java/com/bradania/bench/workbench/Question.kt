/*
 * Holds one question's id, answers, optional notes and fact, and two flags.
 */
package com.bradania.bench.workbench

class Question(
    val id: String,
    val answers: List<Answer>,
    val notes: List<Message> = emptyList(),
    val isDetail: Boolean = false,
    val isMany: Boolean = false,
    val fact: Message? = null,
)
