/*
 * Implements Http with HttpURLConnection on the IO dispatcher. It sets method, timeouts and
 * headers, streams any body, then reads the status, the response bytes and the headers into an
 * HttpResponse. Any status comes back as a response, redirects included, and only connection or
 * address failures give null.
 */
package com.bradania.bench.desktop.services

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [Http] over the JDK's [HttpURLConnection]; any connection trouble answers null. */
class UrlConnectionHttp(private val timeoutMillis: Int = 15_000) : Http {
    override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse? =
        withContext(Dispatchers.IO) {
            try {
                // A URI with no scheme makes toURL throw IllegalArgumentException, which is caught
                // below.
                val connection = URI(url).toURL().openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    // The same limit applies to connecting and to each read, 15 seconds by
                    // default.
                    connection.connectTimeout = timeoutMillis
                    connection.readTimeout = timeoutMillis
                    // A 3xx is returned as it is, not followed.
                    connection.instanceFollowRedirects = false
                    headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                    if (body != null) {
                        connection.doOutput = true
                        // Fixed-length mode sends the exact body size and skips buffering the
                        // body.
                        connection.setFixedLengthStreamingMode(body.size)
                        connection.outputStream.use { it.write(body) }
                    }
                    val status = connection.responseCode
                    // A status of 400 or more is read from the error stream, which may be null; it
                    // then gives an empty body.
                    val stream = if (status >= 400) connection.errorStream else connection.inputStream
                    val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
                    // The status line has a null key in headerFields and is dropped. For a
                    // repeated header only the last value is kept.
                    val answered = connection.headerFields
                        .filterKeys { it != null }
                        .mapValues { it.value.lastOrNull().orEmpty() }
                    HttpResponse(status, bytes, answered)
                } finally {
                    // The connection is released whether reading succeeded or threw.
                    connection.disconnect()
                }
            } catch (_: IOException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            } catch (_: URISyntaxException) {
                null
            }
        }
}
