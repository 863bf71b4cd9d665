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

/** A GET of [url]'s text; null when unreachable or not a 2xx. */
internal suspend fun Http.text(url: String, headers: Map<String, String>): String? =
    send("GET", url, headers)?.takeIf { it.status in 200..299 }?.body?.decodeToString()
