package com.bradania.bench.workbench

// An action on offer, or the reason there is none.
data class Offer<T>(val value: T, val refusal: Message? = null) {
    /**
     * An action is offered exactly when no refusal message is present.
     */
    val isOffered: Boolean get() = refusal == null
}
