/*
 * Sends usage signals to TelemetryDeck. start records the app id, test mode, a hash of the user
 * and a fresh session id. Each signal then posts on its own to the endpoint as a one-element JSON
 * array with that data and the client's version, build and platform. stop clears the state, and
 * signals sent while nothing is started are dropped.
 */
package com.bradania.bench.desktop.services

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse as JdkResponse
import java.security.MessageDigest
import java.util.HexFormat
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The TelemetryDeck sink: each signal is posted on its own to the ingest address [endpoint],
 * tagged with the app id, a hashed user and this session. Sending is fire-and-forget.
 */
class DesktopTelemetryDeck(
    private val client: ClientInfo,
    private val endpoint: String = "https://nom.telemetrydeck.com/v2/",
) : TelemetrySink {
    /**
     * The settings one start call holds, read as a whole so that a signal never mixes two
     * sessions.
     */
    private class Started(val appId: String, val testMode: Boolean, val user: String, val session: String)

    /**
     * Volatile so that signal on another thread sees start and stop.
     */
    @Volatile
    private var started: Started? = null
    /**
     * The client is only built when the first signal is sent.
     */
    private val http: HttpClient by lazy { HttpClient.newHttpClient() }

    override fun start(appId: String, testMode: Boolean, user: String) {
        // Each start gets a new session id; the user is kept only as a hash.
        started = Started(appId, testMode, hash(user), UUID.randomUUID().toString())
    }

    override fun stop() {
        started = null
    }

    override fun signal(name: String, parameters: Map<String, String>) {
        // Read once so that a concurrent stop cannot change the values mid-signal.
        val on = started ?: return
        val body = JsonArray(
            listOf(
                buildJsonObject {
                    put("appID", on.appId)
                    put("clientUser", on.user)
                    put("sessionID", on.session)
                    put("type", name)
                    // Sent as the string "true" or "false", not as a JSON boolean.
                    put("isTestMode", on.testMode.toString())
                    put("payload", buildJsonObject {
                        put("TelemetryDeck.AppInfo.version", client.version)
                        put("TelemetryDeck.AppInfo.buildNumber", client.build)
                        put("TelemetryDeck.Device.platform", client.os)
                        // Caller parameters come after the built-in keys, so a parameter with the
                        // same key replaces one.
                        parameters.forEach { (key, value) -> put(key, value) }
                    })
                },
            ),
        )
        val request = HttpRequest.newBuilder(URI(endpoint))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        // The future is neither awaited nor checked, and the body is thrown away.
        http.sendAsync(request, JdkResponse.BodyHandlers.discarding())
    }

    /**
     * SHA-256 of the UTF-8 bytes as lowercase hex, 64 characters.
     */
    private fun hash(user: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(user.toByteArray()))
}
