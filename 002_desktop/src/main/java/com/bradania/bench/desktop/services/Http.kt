package com.bradania.bench.desktop.services

/** A native HTTP request as the desktop side asks it. [null] means
    unreachable for any reason. */
interface Http {
    /**
     * Callers must treat null apart from error statuses.
     */
    suspend fun send(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: ByteArray? = null,
    ): HttpResponse?
}
