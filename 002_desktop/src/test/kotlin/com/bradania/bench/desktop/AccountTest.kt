package com.bradania.bench.desktop

import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.account.AccountFile
import com.bradania.bench.desktop.account.BradaniaServer
import com.bradania.bench.desktop.account.SignInProblem
import com.bradania.bench.desktop.services.Http
import com.bradania.bench.desktop.services.HttpResponse
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AccountTest {
    @TempDir
    lateinit var dir: Path

    /** A server that signs anyone in and says they own Pro, with a licence nobody signed. */
    private val server = object : Http {
        val asked = mutableListOf<String>()
        override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
            asked += "$method ${url.substringAfter("example")}"
            val text = when {
                url.endsWith("/api/account/session") -> """{"token":"rct_1","userId":"u1"}"""
                url.endsWith("/api/entitlement") -> """{"userId":"u1","pro":{"owned":true},"license":"e30.AAAA"}"""
                else -> ""
            }
            return HttpResponse(if (text.isEmpty()) 204 else 200, text.toByteArray())
        }
    }

    @Test
    fun `a signed-in owner without a verified licence stays free`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val file = AccountFile(dir.resolve("account.json"))
        val account = Account(BradaniaServer("bench-linux/1.0.0 (1)", server, "https://server.example"), file, null, scope, { true })
        assertEquals(SignInProblem.INVALID_EMAIL, account.requestSignInCode("nobody"))
        assertNull(account.requestSignInCode("mika@example.org"))
        assertNull(account.signIn("mika@example.org", "123 456"))
        eventually { "GET /api/entitlement" in server.asked }
        account.restore()
        assertFalse(account.isPro)
        assertEquals("mika@example.org", account.view.value.email)
        assertNull(file.read().licence)
        scope.cancel()
    }
}
