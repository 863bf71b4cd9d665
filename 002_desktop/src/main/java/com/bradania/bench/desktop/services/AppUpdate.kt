package com.bradania.bench.desktop.services

import java.net.URI
import java.net.URLEncoder

/** Where the update answer comes from and where an update is taken. */
object AppUpdate {
    /** The download page when the answer names none. */
    const val PAGE = "https://bradania.example/bench/download"

    /** Only an https address with a host may be opened. */
    fun opens(url: String): Boolean =
        url.startsWith("https://") && runCatching { URI(url).host }.getOrNull()?.isNotEmpty() == true

    /** The client's platform token, as in `bench-linux`. */
    fun platform(os: String): String = "bench-$os"

    /** The download to open for this machine: the answer's address if it may be opened, else [PAGE]. */
    fun target(url: String?, os: String, arch: String): String {
        val page = url?.takeIf(::opens) ?: PAGE
        val query = buildList {
            add("os=" + URLEncoder.encode(os, Charsets.UTF_8))
            if (arch.isNotEmpty()) add("arch=" + URLEncoder.encode(arch, Charsets.UTF_8))
        }.joinToString("&")
        return page + (if ('?' in page) "&" else "?") + query
    }

    /** The update answer's address under the service base. */
    fun endpoint(apiBase: String): String = "${apiBase.trimEnd('/')}/api/update"

    /** Fetches the raw answer; null when unreachable or not a 2xx. */
    fun source(http: Http, endpoint: String, client: ClientInfo): suspend () -> String? = {
        http.text(endpoint, mapOf("Accept" to "application/json", "X-Bradania-Client" to client.header))
    }
}
