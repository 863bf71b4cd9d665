// A plain stand-in for the maker's account, purchase and update server, for local runs and the desktop's
// tests: it answers the calls of BradaniaServer, AppUpdate and Family with state kept in memory.
// It mails nothing (the sign-in code is printed), sells nothing and never grants Pro or a licence.
package com.bradania.bench.accountserver

import com.bradania.family.FamilyProducts
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.SecureRandom
import java.util.HexFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The stand-in server. [mail] receives each sign-in code instead of an e-mail; by default it is printed.
 *
 * | call | answer |
 * |---|---|
 * | POST /api/account/code `{email, locale}` | 204; 400 `invalid_email` |
 * | POST /api/account/session `{email, code}` | `{token: "rct_…", userId}`; 401 `code_invalid` |
 * | DELETE /api/account/session, DELETE /api/account | 204 |
 * | GET /api/entitlement | `{userId, pro: {owned: false}}`, no licence |
 * | POST /api/entitlement/checkout, /api/upgrade-checkout | `{checkoutUrl: <base>/checkout/<id>, transactionId}` |
 * | GET /checkout/<id> | a page saying payment is not available here |
 * | POST /api/family/check | `{eligible: false, reason}` |
 * | POST /api/family/code | 403 `not_owner`: the account owns nothing |
 * | GET /api/update | no update: every threshold null |
 * | GET /api/family/products | the family library's bundled catalogue |
 *
 * Protected calls without a known `Authorization: Bearer` session get 401 `session_required`.
 */
class AccountServer(
    private val mail: (email: String, code: String) -> Unit = { email, code ->
        println("[account-server] sign-in code for $email: $code")
    },
) {
    private val lock = Any()
    /** Open sign-in codes by e-mail address (lower case); a code is used once. */
    private val codes = HashMap<String, String>()
    /** User ids by e-mail address (lower case). */
    private val users = HashMap<String, String>()
    /** User ids by session token. */
    private val sessions = HashMap<String, String>()
    /** User ids by checkout id. */
    private val checkouts = HashMap<String, String>()
    private val random = SecureRandom()

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** The port it listens on, once started. */
    val port: Int get() = server?.address?.port ?: error("not started")

    /** The address to give the client as `BRADANIA_BENCH_API`. */
    val base: String get() = "https://localhost:$port"

    /**
     * Serves TLS on the loopback address at [port] (0 for a free one) with the key in [keystore]
     * (PKCS12, see make-cert.sh or [DevCertificate]). Returns this server, listening.
     */
    fun start(port: Int, keystore: Path, password: CharArray): AccountServer {
        val keys = KeyStore.getInstance("PKCS12")
        Files.newInputStream(keystore).use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange -> exchange.use { answer(it) } }
        val pool = Executors.newCachedThreadPool()
        https.executor = pool
        https.start()
        server = https
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Refusal) {
            e.reply
        } catch (e: IOException) {
            return
        } catch (e: RuntimeException) {
            e.printStackTrace()
            error(500, "internal")
        }
        val headers = exchange.responseHeaders
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1)
            return
        }
        headers.set("Content-Type", reply.type)
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        return when {
            method == "POST" && path == "/api/account/code" -> requestCode(body(exchange))
            method == "POST" && path == "/api/account/session" -> signIn(body(exchange))
            method == "DELETE" && path == "/api/account/session" -> signOut(exchange)
            method == "DELETE" && path == "/api/account" -> deleteAccount(exchange)
            method == "GET" && path == "/api/entitlement" -> entitlement(exchange)
            method == "POST" && (path == "/api/entitlement/checkout" || path == "/api/upgrade-checkout") ->
                checkout(exchange, body(exchange))
            method == "GET" && path.startsWith("/checkout/") -> checkoutPage(path.removePrefix("/checkout/"))
            method == "POST" && path == "/api/family/check" -> familyCheck(exchange, body(exchange))
            method == "POST" && path == "/api/family/code" -> familyCode(exchange)
            method == "GET" && path == UPDATE_PATH -> json(200, NO_UPDATE)
            method == "GET" && path == CATALOGUE_PATH -> Reply(200, FamilyProducts.bundled.encode(), JSON_TYPE)
            else -> error(404, "not_found")
        }
    }

    private fun requestCode(body: JsonObject): Reply {
        val email = body.string("email")?.trim()
        if (email == null || !EMAIL.matches(email)) return error(400, "invalid_email")
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        synchronized(lock) { codes[email.lowercase()] = code }
        mail(email, code)
        return Reply(204)
    }

    private fun signIn(body: JsonObject): Reply {
        val email = body.string("email")?.trim()?.lowercase() ?: return error(400, "invalid_request")
        val code = body.string("code") ?: return error(400, "invalid_request")
        val (token, userId) = synchronized(lock) {
            if (codes[email] != code) return error(401, "code_invalid")
            codes.remove(email)
            val userId = users.getOrPut(email) { "usr_" + hex(8) }
            val token = "rct_" + hex(24)
            sessions[token] = userId
            token to userId
        }
        return json(200, buildJsonObject { put("token", token); put("userId", userId) })
    }

    private fun signOut(exchange: HttpExchange): Reply {
        val token = bearer(exchange)
        synchronized(lock) { sessions.remove(token) ?: return error(401, "session_required") }
        return Reply(204)
    }

    private fun deleteAccount(exchange: HttpExchange): Reply {
        synchronized(lock) {
            val userId = user(exchange)
            sessions.values.removeIf { it == userId }
            checkouts.values.removeIf { it == userId }
            val email = users.entries.first { it.value == userId }.key
            users.remove(email)
            codes.remove(email)
        }
        return Reply(204)
    }

    /** Nothing is ever owned here, so no licence is given. */
    private fun entitlement(exchange: HttpExchange): Reply {
        val userId = synchronized(lock) { user(exchange) }
        return json(200, buildJsonObject {
            put("userId", userId)
            put("pro", buildJsonObject { put("owned", false) })
        })
    }

    private fun checkout(exchange: HttpExchange, body: JsonObject): Reply {
        if (body.string("product") != "pro") return error(400, "checkout_unavailable")
        val id = hex(12)
        synchronized(lock) { checkouts[id] = user(exchange) }
        val host = exchange.requestHeaders.getFirst("Host") ?: "localhost:$port"
        return json(200, buildJsonObject {
            put("checkoutUrl", "https://$host/checkout/$id")
            put("transactionId", id)
        })
    }

    private fun checkoutPage(id: String): Reply {
        val known = synchronized(lock) { id in checkouts }
        val text = if (known) "Payment is not available here. This is a local stand-in server: nothing can be bought, " +
            "and Bradania Bench stays on the free plan."
        else "There is no such checkout."
        val page = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>Checkout</title></head>" +
            "<body><h1>Checkout</h1><p>$text</p></body></html>"
        return Reply(if (known) 200 else 404, page, "text/html; charset=utf-8")
    }

    /**
     * Nobody is eligible for the family price here: no code was ever issued, so a presented code is
     * invalid, and without one there is nothing to upgrade from.
     */
    private fun familyCheck(exchange: HttpExchange, body: JsonObject): Reply {
        if (exchange.requestHeaders.getFirst("Authorization") != null) synchronized(lock) { user(exchange) }
        val reason = if (body.string("code") != null) "invalid" else "no_upgrade"
        return json(200, buildJsonObject {
            put("eligible", false)
            put("reason", reason)
        })
    }

    /** Only an owner can hand out family codes, and nobody owns anything here. */
    private fun familyCode(exchange: HttpExchange): Reply {
        synchronized(lock) { user(exchange) }
        return error(403, "not_owner", "nothing_owned")
    }

    /** The user of the request's session; a missing or unknown session is refused. Call holding [lock]. */
    private fun user(exchange: HttpExchange): String =
        sessions[bearer(exchange)] ?: throw Refusal(error(401, "session_required"))

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

    /** The request's JSON object; a blank body is `{}`, anything else is refused with 400. */
    private fun body(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.use { it.readBytes() }.decodeToString()
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            ?: throw Refusal(error(400, "invalid_request"))
    }

    private fun hex(bytes: Int): String = HexFormat.of().formatHex(ByteArray(bytes).also(random::nextBytes))

    private class Reply(val status: Int, val body: String? = null, val type: String = JSON_TYPE)

    private class Refusal(val reply: Reply) : Exception()

    private fun json(status: Int, body: JsonObject) = Reply(status, body.toString())

    private fun error(status: Int, code: String, reason: String? = null) = json(status, buildJsonObject {
        put("error", buildJsonObject {
            put("code", code)
            if (reason != null) put("reason", reason)
        })
    })

    private fun JsonObject.string(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        /** Where the update answer is served; `AppUpdate.endpoint(base)` must name it. */
        const val UPDATE_PATH = "/api/update"

        /** Where the catalogue is served; `Family.remoteUrl(base)` must name it. */
        const val CATALOGUE_PATH = "/api/family/products"

        private const val JSON_TYPE = "application/json; charset=utf-8"

        private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

        /** No version is recommended or required. */
        private val NO_UPDATE = buildJsonObject {
            put("latestVersion", JsonNull)
            put("minimumVersion", JsonNull)
            put("latestBuild", JsonNull)
            put("minimumBuild", JsonNull)
            put("url", JsonNull)
        }
    }
}
