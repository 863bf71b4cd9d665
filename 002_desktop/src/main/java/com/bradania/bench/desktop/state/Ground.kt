package com.bradania.bench.desktop.state

/** Whether a claim is backed by a source. */
sealed interface Ground {
    /**
     * Backed by a source; the check was made and succeeded.
     */
    data object Found : Ground

    /** Not backed. [reason] says why. */
    data class Unverified(val reason: String) : Ground

    /** Not checked yet. Distinct from `Unverified`, which is the result of a check. */
    data object NotLooked : Ground
}
