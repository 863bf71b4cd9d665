package com.bradania.bench.workbench

/**
 * The result of an edit: either done, with any extra messages in [Done.also], or refused,
 * with the reason in [Refused.why].
 */
sealed interface EditResult {
    /**
     * The edit was made; [also] holds any extra messages to show.
     */
    data class Done(val also: List<Message> = emptyList()) : EditResult

    /**
     * The edit was not made.
     *
     * @param why The reason it was refused.
     */
    data class Refused(val why: Message) : EditResult
}
