/*
 * Exercises the desktop Account against an AccountServer started once per class on a free port
 * with a development certificate. The server's mailer hook writes each sign-in code into a shared
 * map, and the tests read the codes back from it. Most tests build the account through
 * DesktopAccount.create, with an environment lookup that points at that server, and sign in
 * through the signedIn helper. A few build Account directly, either to shorten polling or to swap
 * in a scripted Http. The default HTTPS socket factory is replaced for the whole class and put
 * back afterwards, so BeforeAll and AfterAll must run in that order.
 */
package com.bradania.bench.desktop

import com.bradania.bench.accountserver.AccountServer
import com.bradania.bench.accountserver.DevCertificate
import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.account.AccountFile
import com.bradania.bench.desktop.account.BradaniaServer
import com.bradania.bench.desktop.account.BradaniaSession
import com.bradania.bench.desktop.account.BuyResult
import com.bradania.bench.desktop.account.CodeResult
import com.bradania.bench.desktop.account.DesktopAccount
import com.bradania.bench.desktop.account.Notice
import com.bradania.bench.desktop.account.Offer
import com.bradania.bench.desktop.account.ServerError
import com.bradania.bench.desktop.account.SignInProblem
import com.bradania.bench.desktop.account.Step
import com.bradania.bench.desktop.account.checkFamilyCode
import com.bradania.bench.desktop.services.Http
import com.bradania.bench.desktop.services.HttpResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir

/** The account jobs against the stand-in server (stubs/account-server), which sells nothing. */
class AccountTest {
    /**
     * Each test gets a fresh temporary folder for account.json and the family folder, so a second
     * account() on the same dir reads what the first one saved.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * SupervisorJob keeps one failed background job from cancelling the account's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Cancelling after each test stops any checkout polling or after-sign-in job still running, so
     * it cannot spill into the next test.
     */
    @AfterTest
    fun leave() = scope.cancel()

    /** The account as the program builds it, with `BRADANIA_BENCH_API` naming the stand-in. */
    private fun account() = DesktopAccount.create(dir, dir, "1.0.0", "1", scope,
        mapOf("BRADANIA_BENCH_API" to stand.base, "BRADANIA_FAMILY_DIR" to "$dir/family")::get)

    /**
     * Requests a code, then signs in with the code the server recorded for that address. getValue
     * throws if no code was mailed, so a missing mail fails right here.
     */
    private suspend fun Account.signedIn(email: String = "mika@example.org") = apply {
        assertNull(requestSignInCode(email))
        assertNull(signIn(email, codes.getValue(email)))
    }

    @Test
    fun `the mailed code signs in, a wrong one is refused`() = runBlocking {
        val account = account()
        assertEquals(SignInProblem.INVALID_EMAIL, account.requestSignInCode("nobody"))
        assertNull(account.requestSignInCode("mika@example.org"))
        val code = codes.getValue("mika@example.org")
        // Adds one to each digit modulo 10, so the wrong code has the same length but differs in
        // every place; for example, 095 becomes 106.
        val wrong = code.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        assertEquals(SignInProblem.CODE_INVALID, account.signIn("mika@example.org", wrong))
        assertNull(account.view.value.email)
        // The correct code split into groups of three with spaces is expected to be accepted.
        assertNull(account.signIn("mika@example.org", code.chunked(3).joinToString(" ")))
        assertEquals("mika@example.org", account.view.value.email)
        // Kept for the next start.
        assertEquals("mika@example.org", account().view.value.email)
    }

    @Test
    fun `sign out forgets the session here and there`() = runBlocking {
        val account = account().signedIn()
        // The token is read from the file before signOut, because signOut clears the session there
        // and the test still needs the token to ask the server directly.
        val token = AccountFile(dir.resolve("account.json")).read().session!!.token
        account.signOut()
        assertNull(account.view.value.email)
        assertNull(AccountFile(dir.resolve("account.json")).read().session)
        // The stand-in no longer knows the token.
        val server = BradaniaServer("bench-linux/1.0.0 (1)", base = stand.base)
        // A rights call with the old token is expected to fail with status 401; the user id and
        // email passed are arbitrary.
        assertEquals(401, assertFailsWith<ServerError> { server.rights(BradaniaSession(token, "u", "e")) }.status)
    }

    @Test
    fun `a deleted account is signed out`() = runBlocking {
        val account = account().signedIn()
        // The email is null both here and in a freshly created account on the same dir, so the
        // deletion also cleared the saved file.
        assertTrue(account.deleteAccount())
        assertNull(account.view.value.email)
        assertNull(account().view.value.email)
    }

    @Test
    fun `buying Pro waits for a payment that never comes and stays free`() = runBlocking {
        val opened = mutableListOf<String>()
        val server = BradaniaServer("bench-linux/1.0.0 (1)", base = stand.base)
        // Built directly to poll every 20 ms for at most 200 ms. The opener records each URL and
        // reports success, so the timeout arrives quickly.
        val account = Account(server, AccountFile(dir.resolve("account.json")), null, scope, { opened += it; true },
            pollEvery = 20.milliseconds, pollFor = 200.milliseconds).signedIn()
        assertEquals(BuyResult.OPENED, account.buy(Offer.PRO))
        assertEquals(Step.Waiting, account.view.value.step)
        // single() also asserts that exactly one URL was opened.
        assertTrue(opened.single().startsWith("${stand.base}/checkout/") && opened.single().endsWith("?app=bench"))
        // eventually is needed because the background poll sets the TimedOut notice only after
        // pollFor has elapsed.
        eventually { account.view.value.notice == Notice.TimedOut }
        assertNull(account.view.value.step)
        assertFalse(account.isPro)
    }

    @Test
    fun `Buy Pro while signed out opens the checkout once signed in`() = runBlocking {
        val opened = mutableListOf<String>()
        val server = BradaniaServer("bench-linux/1.0.0 (1)", base = stand.base)
        val account = Account(server, AccountFile(dir.resolve("account.json")), null, scope, { opened += it; true })
        // Buying while signed out returns NEEDS_SIGN_IN and keeps the offer in the view. The later
        // sign-in then starts the checkout without another buy call.
        assertEquals(BuyResult.NEEDS_SIGN_IN, account.buy(Offer.PRO))
        assertEquals(Offer.PRO, account.view.value.buyAfterSignIn)
        account.signedIn()
        // The checkout starts in the background after sign-in, hence the wait for Step.Waiting.
        eventually { account.view.value.step == Step.Waiting }
        assertTrue(opened.single().startsWith("${stand.base}/checkout/"))
        assertFalse(account.isPro)
    }

    @Test
    fun `restore finds nothing owned`() = runBlocking {
        val account = account()
        // Called before sign-in, restore only sets a notice asking the user to sign in.
        account.restore()
        assertEquals(Notice.NeedsSignIn, account.view.value.notice)
        account.signedIn().restore()
        assertEquals(Notice.NothingToRestore, account.view.value.notice)
        assertFalse(account.isPro)
    }

    @Test
    fun `a family code is refused, and none is handed out`() = runBlocking {
        val account = account().signedIn()
        // A code in the grouped form is refused by the server, and asking for a new code yields
        // null along with a CodeUnavailable notice.
        assertEquals(CodeResult.INVALID, account.checkFamilyCode("ABCD-EFGH-2345"))
        assertNull(account.issueFamilyCode())
        assertEquals(Notice.CodeUnavailable, account.view.value.notice)
    }

    /** A server that says anyone owns Pro, with a licence nobody signed. */
    private val owning = object : Http {
        val asked = mutableListOf<String>()
        override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse {
            asked += "$method ${url.substringAfter("example")}"
            // Any path other than the two known ones gets an empty body, which is answered with
            // 204. The two known paths get 200 with JSON.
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
        val file = AccountFile(dir.resolve("account.json"))
        // Uses the scripted Http above, so no code is mailed and the code given is simply answered
        // with a session.
        val account = Account(BradaniaServer("bench-linux/1.0.0 (1)", owning, "https://server.example"), file, null, scope, { true })
        assertNull(account.signIn("mika@example.org", "123 456"))
        // Waits for the entitlement fetch that follows sign-in, so the checks below see its
        // outcome.
        eventually { "GET /api/entitlement" in owning.asked }
        account.restore()
        assertFalse(account.isPro)
        // The reply says Pro is owned, but its licence is not stored and the account stays free.
        assertNull(file.read().licence)
    }

    companion object {
        /** The sign-in codes the stand-in "mailed", by address. */
        private val codes = ConcurrentHashMap<String, String>()
        private lateinit var stand: AccountServer
        /**
         * Captured at class load, before startStandIn replaces it, so that stopStandIn can restore
         * the original.
         */
        private val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()

        @JvmStatic
        @BeforeAll
        fun startStandIn(@TempDir certs: Path) {
            val cert = DevCertificate.make(certs)
            // Sets the process-wide default, so every HttpsURLConnection, including the account's,
            // trusts the development certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(cert.trustingContext().socketFactory)
            // Port 0 lets the system pick a free port; stand.base carries the actual address.
            stand = AccountServer { email, code -> codes[email] = code }.start(0, cert.keystore, cert.password.toCharArray())
        }

        @JvmStatic
        @AfterAll
        fun stopStandIn() {
            // The server is stopped first, then the default factory is put back for the rest of
            // the process.
            stand.stop()
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
        }
    }
}
