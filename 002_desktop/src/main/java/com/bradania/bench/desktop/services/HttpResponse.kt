package com.bradania.bench.desktop.services

/**
 * The body stays raw bytes. This is not a data class, so equality is by identity.
 */
class HttpResponse(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    /** A response header, by name in any case. */
    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
