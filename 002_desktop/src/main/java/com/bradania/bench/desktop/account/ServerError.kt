package com.bradania.bench.desktop.account

/** The server said no. */
class ServerError(
    val status: Int,
    val code: String,
    val reason: String? = null,
    val retryAfter: Int? = null,
) : Exception("$status $code") {
    /** The session itself has ended: a 401 that is not just a wrong code. */
    val sessionEnded: Boolean get() = status == 401 && code != "code_invalid"
}
