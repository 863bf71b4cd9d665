package com.bradania.bench.desktop.services

/**
 * The body stays raw bytes. This is not a data class, so equality is by identity.
 */
class HttpResponse(val status: Int, val body: ByteArray)
