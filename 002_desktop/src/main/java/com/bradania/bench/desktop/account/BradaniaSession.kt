package com.bradania.bench.desktop.account

/**
 * What a successful verification produces. The token and email are kept out of [toString], so
 * they never end up in a log line.
 */
data class BradaniaSession(
    val token: String,
    val userId: String,
    val email: String,
) {
    /**
     * Only userId is printed; equals and hashCode still compare token and email.
     */
    override fun toString(): String = "BradaniaSession(userId=$userId)"
}
