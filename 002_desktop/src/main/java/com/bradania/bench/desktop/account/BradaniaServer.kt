package com.bradania.bench.desktop.account

import com.bradania.bench.desktop.services.Http
import com.bradania.bench.desktop.services.UrlConnectionHttp
import java.io.IOException
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the account API: sign-in, sessions, entitlements, checkouts and
 * family codes. Every call sends the client identifier; protected calls also send
 * the session's bearer token.
 */
class BradaniaServer(
    /** The caller's client identifier, sent as `X-Bradania-Client`. */
    val client: String,
    private val http: Http = UrlConnectionHttp(),
    val base: String = DEFAULT_BASE,
    private val userAgent: String = "BradaniaBench",
) {
    /** Ask the server to e-mail a sign-in code to this address, in the given locale. */
    suspend fun requestCode(email: String, locale: String) {
        val body = buildJsonObject {
            put("email", email)
            put("locale", locale)
        }
        // Calls to the code, session and account endpoints omit the X-Bradania-Backend header.
        call("POST", "/api/account/code", session = null, edition = false, body = body)
    }

    /** Exchange the e-mailed code for a session. */
    suspend fun signIn(email: String, code: String): BradaniaSession {
        val obj = call(
            "POST",
            "/api/account/session",
            session = null,
            edition = false,
            body = buildJsonObject {
                put("email", email)
                put("code", code)
            },
        )
        val token = obj.string("token")
        val userId = obj.string("userId")
        // A session is returned only when the token has the "rct_" prefix and a userId is present.
        // The stored e-mail is trimmed, while the sent one is not.
        if (token != null && token.startsWith("rct_") && userId != null) {
            return BradaniaSession(token, userId, email = email.trim())
        }
        invalidResponse()
    }

    /** End the session. A session that is already gone counts as ended. */
    suspend fun signOut(session: BradaniaSession) {
        try {
            call("DELETE", "/api/account/session", session, edition = false)
        } catch (e: ServerError) {
            // Only errors flagged as sessionEnded are swallowed. Every other failure still reaches
            // the caller.
            if (!e.sessionEnded) throw e
        }
    }

    /** Delete the account. */
    suspend fun deleteAccount(session: BradaniaSession) {
        call("DELETE", "/api/account", session, edition = false)
    }

    /** The rights of the signed-in account. */
    suspend fun rights(session: BradaniaSession): Rights {
        val obj = call("GET", "/api/entitlement", session)
        val userId = obj.string("userId") ?: invalidResponse()
        val pro = obj["pro"] as? JsonObject
        return Rights(
            userId = userId,
            proOwned = (pro?.get("owned") as? JsonPrimitive)?.booleanOrNull == true,
            proSource = pro?.string("source"),
            licence = obj.string("license")?.takeIf { it.isNotBlank() },
        )
    }

    /** Start a Pro checkout. */
    suspend fun checkout(session: BradaniaSession): Checkout {
        val obj = call(
            "POST",
            "/api/entitlement/checkout",
            session,
            body = buildJsonObject { put("product", "pro") },
        )
        return obj.toCheckout()
    }

    /** Start a Pro checkout that presents the given family proofs. */
    suspend fun upgradeCheckout(session: BradaniaSession, proofs: FamilyProofs): Checkout {
        // With Map plus, the right side wins, so any "product" key inside the proofs is replaced
        // by "pro".
        val body = JsonObject(proofs.json() + ("product" to JsonPrimitive("pro")))
        val obj = call("POST", "/api/upgrade-checkout", session, body = body)
        return obj.toCheckout()
    }

    /**
     * Ask whether the given family proofs make this account eligible.
     * [session] may be null: a signed-out account can still present a family code.
     */
    suspend fun familyCheck(session: BradaniaSession?, proofs: FamilyProofs): FamilyAnswer {
        val obj = call("POST", "/api/family/check", session, body = proofs.json())
        val eligible = (obj["eligible"] as? JsonPrimitive)?.booleanOrNull ?: invalidResponse()
        return FamilyAnswer(
            eligible = eligible,
            proof = obj.string("proof"),
            sourceEdition = obj.string("sourceEdition"),
            reason = obj.string("reason"),
        )
    }

    /** Have the server issue a family code for this account. */
    suspend fun familyCode(session: BradaniaSession): IssuedCode {
        // EMPTY is sent as "{}" with a JSON content type.
        val obj = call("POST", "/api/family/code", session, body = EMPTY)
        val raw = obj.string("code") ?: invalidResponse()
        val code = FamilyCode.canonical(raw) ?: invalidResponse()
        return IssuedCode(
            code = code,
            expiresAt = obj.string("expiresAt")?.let { runCatching { Instant.parse(it) }.getOrNull() },
            edition = obj.string("edition"),
        )
    }

    // Only https checkout URLs are accepted.
    private fun JsonObject.toCheckout(): Checkout {
        val url = string("checkoutUrl")?.takeIf { it.startsWith("https://") }
            ?: invalidResponse()
        return Checkout(url = url, transactionId = string("transactionId"))
    }

    /**
     * This is reported with status 200 whatever status actually arrived, and always with the code
     * invalid_response.
     */
    private fun invalidResponse(): Nothing =
        throw ServerError(status = 200, code = "invalid_response")

    private suspend fun call(
        method: String,
        path: String,
        session: BradaniaSession?,
        edition: Boolean = true,
        body: JsonObject? = null,
    ): JsonObject {
        val headers = buildMap {
            put("Accept", "application/json")
            put("User-Agent", userAgent)
            put("X-Bradania-Client", client)
            if (edition) put("X-Bradania-Backend", EDITION)
            if (session != null) put("Authorization", "Bearer ${session.token}")
            if (body != null) put("Content-Type", "application/json; charset=utf-8")
        }
        val answer = http.send(
            method = method,
            url = "${base.trimEnd('/')}$path",
            headers = headers,
            body = body?.toString()?.toByteArray(Charsets.UTF_8),
        ) ?: throw IOException("$method $path: unreachable")
        val text = answer.body.decodeToString()
        // Parse leniently: a non-object (or unparseable) body is not an error by itself.
        val obj = if (text.isBlank()) null else runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        // The error code is taken from error.code when error is an object, from error itself when
        // it is a string, and otherwise from the status. For example, a 429 with an empty body
        // gives "http_429".
        if (answer.status !in 200..299) {
            val error = obj?.get("error")
            val objectError = error as? JsonObject
            val code = objectError?.string("code")
                ?: (error as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: "http_${answer.status}"
            throw ServerError(
                status = answer.status,
                code = code,
                reason = objectError?.string("reason"),
                retryAfter = answer.header("Retry-After")?.trim()?.toIntOrNull(),
            )
        }
        // A blank 2xx body, such as a 204, becomes an empty object. Non-blank text that is not a
        // JSON object fails as invalid_response.
        if (obj != null) return obj
        if (text.isNotBlank()) invalidResponse()
        return EMPTY
    }

    companion object {
        /** The client identifier text: `bench-<os>/<version> (<build>)`. */
        fun clientHeader(os: String, version: String, build: String): String =
            "bench-$os/$version ($build)"

        /** Maps an `os.name` value to `macos`, `windows` or `linux`. */
        fun desktopOs(osName: String = System.getProperty("os.name") ?: ""): String {
            val os = osName.lowercase(Locale.ROOT)
            // The mac test must come first, because "darwin" contains "win" and would otherwise
            // map to windows. For example, "Mac OS X" gives macos, "Windows 11" gives windows, and
            // "FreeBSD" falls through to linux.
            return when {
                "mac" in os || "darwin" in os -> "macos"
                "win" in os -> "windows"
                else -> "linux"
            }
        }

        /** The edition sent as `X-Bradania-Backend`. */
        const val EDITION = "bench"

        /** The default server. */
        const val DEFAULT_BASE = "https://server.example"

        private val json = Json { ignoreUnknownKeys = true }

        private val EMPTY = JsonObject(emptyMap())
    }
}
