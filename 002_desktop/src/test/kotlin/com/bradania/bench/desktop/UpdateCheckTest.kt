/*
 * Tests the update check against a real HTTP server on the loopback address. serving starts a JDK
 * HttpServer on a free port whose /api/update answers 200 with what the answer function gives at
 * that moment, runs the test with the base URL and stops the server. Updates keeps its state in a
 * ServiceStore file in the temp folder, so a second Updates over that file sees what the first
 * stored.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.services.AppUpdatePolicy
import com.bradania.bench.desktop.services.ClientInfo
import com.bradania.bench.desktop.services.ServiceStore
import com.bradania.bench.desktop.services.Updates
import com.bradania.bench.desktop.services.UrlConnectionHttp
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class UpdateCheckTest {
    @TempDir
    lateinit var dir: Path

    private fun serving(answer: () -> String, test: (String) -> Unit) {
        // Port 0 lets the system pick a free port; backlog 0 takes the default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/update") { exchange ->
            val body = answer().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            test("http://${server.address.hostString}:${server.address.port}")
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun `the update check decides from the service's answer`() = serving({
        """{"latestVersion":"1.2.0","minimumVersion":"1.1.0","url":"https://get.example/bench"}"""
    }) { base ->
        runBlocking {
            val opened = mutableListOf<String>()
            val client = ClientInfo("linux", "1.0.0", "1", "amd64")
            val updates = assertNotNull(Updates.of(ServiceStore(dir.resolve("services.json")), client, base, UrlConnectionHttp()) { opened += it })
            updates.checkIfStale()
            // 1.0.0 is below the minimum 1.1.0, so the update is required.
            assertEquals(AppUpdatePolicy.Kind.REQUIRED, updates.decision.value.kind)
            updates.update()
            // The service's url is opened with os and arch from ClientInfo added as query
            // parameters.
            assertEquals(listOf("https://get.example/bench?os=linux&arch=amd64"), opened)
        }
    }

    @Test
    fun `a recommended update stays dismissed, and the next check waits six hours`() {
        var latest = "1.0.1"
        serving({ """{"latestVersion":"$latest"}""" }) { base ->
            runBlocking {
                val client = ClientInfo("linux", "1.0.0", "1")
                val store = ServiceStore(dir.resolve("services.json"))
                val updates = assertNotNull(Updates.of(store, client, base, UrlConnectionHttp()) {})
                updates.checkIfStale()
                // 1.0.1 is newer than 1.0.0 but no minimum is given, so the update is only
                // recommended.
                assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, updates.notice.value?.kind)
                updates.dismiss()
                latest = "1.5.0"
                updates.checkIfStale()
                // Though the server now offers 1.5.0, no notice appears: the first check was
                // moments ago, and the dismissal holds.
                assertNull(updates.notice.value)
                // Read again, as at the next start: still the first answer, still dismissed.
                val again = assertNotNull(Updates.of(ServiceStore(dir.resolve("services.json")), client, base, UrlConnectionHttp()) {})
                assertNull(again.notice.value)
            }
        }
    }
}
