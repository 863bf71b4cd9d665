/*
 * Keeps the signed-in user's account state (session, licence, family-upgrade eligibility and any
 * purchase in progress) and republishes it as an AccountView state flow after each change. Public
 * entry points launch on or switch to `main`, a dispatcher that runs one task at a time, so the
 * mutable fields change one step at a time, while server and file work moves to `io` through
 * withContext. sync asks the server for rights and stores a licence only once it verifies for the
 * current user, and askFamily asks whether a family-priced checkout applies. checkout opens the
 * browser and then polls sync until the licence verifies or pollFor runs out. Every change ends in
 * publish, which also mirrors a bought licence into the family folder once start has run.
 */
package com.bradania.bench.desktop.account

import com.bradania.bench.workbench.Entitlement
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * With the default pollEvery and pollFor, beginWaiting checks for the payment every 5 seconds and
 * gives up after the 240th check, which comes after 20 minutes.
 */
class Account(
    internal val server: BradaniaServer,
    private val file: AccountFile,
    private val family: OwnerLicences?,
    private val scope: CoroutineScope,
    internal val openUrl: (String) -> Boolean,
    internal val licences: LicenceVerifier = LicenceVerifier.PRODUCTION,
    internal val locale: () -> String = { Locale.getDefault().toLanguageTag() },
    private val main: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    internal val clock: () -> Long = CurrentTimeMillis,
    private val pollEvery: Duration = 5.seconds,
    private val pollFor: Duration = 20.minutes,
) : Entitlement {

    // ANSWERED is also returned when the answer was thrown away because the account changed.
    // NO_SESSION means nobody was signed in to ask about.
    internal enum class Sync { ANSWERED, OFFLINE, SIGNED_OUT, NO_SESSION }

    // Set once by start. Until then syncFamilyFolder writes nothing to the family folder.
    private var started = false

    internal var session: BradaniaSession? = null
    private var licence: String? = null

    internal var code: AccountFile.Code? = null
    // Each pair is a source edition and a proof. Only the first pair is ever read, by familySource
    // and deviceProof.
    private var deviceProofs: List<Pair<String, String>> = emptyList()

    // The first element is the userId the answer was asked for. answer() ignores it unless it
    // equals the current session's userId, and null on both sides counts as a match.
    internal var familyAnswer: Pair<String?, FamilyAnswer>? = null
    // Set when a family checkout is refused as unavailable. Only an eligible family answer clears
    // it, and while it is set neither the family price nor the code line is offered.
    internal var familyCheckoutUnavailable = false

    private var step: Step? = null
    internal var notice: Notice? = null
    private var buyAfterSignIn: Offer? = null
    private var checkoutUrl: String? = null
    private var sheet: Sheet? = null

    private var waiting: Job? = null

    private var familySynced: String? = null
    // Tells a deliberate null in familySynced apart from nothing having been sent to the folder
    // yet.
    private var familySyncedOnce = false

    private val mutable = MutableStateFlow(AccountView())
    val view: StateFlow<AccountView> = mutable.asStateFlow()

    // A licence is restored only together with a session, so a stored licence with no stored
    // session is dropped.
    init {
        val kept = file.read()
        val restored = kept.session
        session = restored?.let { BradaniaSession(it.token, it.userId, it.email) }
        val kept_licence = kept.licence
        licence = kept_licence?.takeIf { restored != null }
        code = kept.familyCode
        publish()
    }

    override val isPro: Boolean get() = mutable.value.isPro

    // Pro needs a session and a licence that the verifier accepts for that session's userId.
    private fun verified(): LicenceVerifier.Verified? {
        val s = session ?: return null
        val l = licence ?: return null
        return licences.verify(l, s.userId)
    }

    internal fun acceptedCode(): AccountFile.Code? {
        val c = code ?: return null
        val now = clock()
        // A code stays good for a day after it was accepted, with five minutes' allowance for clock skew.
        return c.takeIf {
            // Example: accepted at 1,000,000 ms, the code is good from 700,000 ms up to, but not
            // including, 87,400,000 ms.
            c.acceptedAt - 300_000 <= now &&
                now < c.acceptedAt + 86_400_000L
        }
    }

    private fun answer(): FamilyAnswer? {
        val fa = familyAnswer ?: return null
        return if (fa.first == session?.userId) fa.second else null
    }

    // A server answer, when present, decides on its own: an ineligible answer yields null without
    // falling back. Otherwise a device proof comes before an accepted code.
    private fun familyVia(): String? {
        answer()?.let { return if (it.eligible) it.proof ?: "account" else null }
        if (deviceProofs.isNotEmpty()) return "device"
        acceptedCode()?.let { return "code" }
        return null
    }

    private fun offersFamilyPrice() =
        verified() == null && familyVia() != null && !familyCheckoutUnavailable

    // Unlike familyVia, this falls through to the device proof and then the code when the answer
    // is ineligible or names no source edition.
    private fun familySource(): String? {
        answer()?.let { a -> if (a.eligible) a.sourceEdition?.let { return it } }
        deviceProofs.firstOrNull()?.let { return it.first }
        return acceptedCode()?.sourceEdition
    }

    internal fun deviceProof(): String? = deviceProofs.firstOrNull()?.second

    // Builds the whole view from the fields each time. The code line is offered only when there is
    // no pro, no family price and no unavailable flag, and the answer's reason is not among
    // SILENT_REASONS.
    internal fun publish() {
        val v = verified()
        val family_via = if (v != null || familyCheckoutUnavailable) null else familyVia()
        mutable.value = AccountView(
            email = session?.email,
            isPro = v != null,
            proBought = v?.bought ?: false,
            step = step,
            notice = notice,
            offersFamilyPrice = family_via != null,
            familySource = family_via?.let { familySource() },
            offersCodeLine = v == null && family_via == null &&
                answer()?.reason !in FamilyCode.SILENT_REASONS && !familyCheckoutUnavailable,
            buyAfterSignIn = buyAfterSignIn,
            checkoutUrl = checkoutUrl,
            sheet = sheet,
        )
        syncFamilyFolder(v)
    }

    private fun syncFamilyFolder(v: LicenceVerifier.Verified?) {
        val folder = family ?: return
        if (!started) return
        // Only a verified, bought licence is mirrored. A licence that is not bought, or no
        // licence, sends null.
        val wanted = v?.takeIf { it.bought }?.let { licence }
        if (familySyncedOnce && wanted == familySynced) return
        familySynced = wanted
        familySyncedOnce = true
        // Failures are swallowed, and familySynced is already updated, so a failed write is not
        // retried until the wanted value changes.
        scope.launch(io) {
            runCatching {
                SyncFamilyFolderAction(folder, wanted)()
            }
        }
    }

    // Writes session, licence and family code together, so every caller persists the current state
    // of all three.
    internal fun keep() {
        val s = session
        file.write(
            AccountFile.Kept(
                session = s?.let { AccountFile.Session(it.token, it.userId, it.email) },
                licence = licence,
                familyCode = code,
            ),
        )
    }

    // Runs the block on the serialising dispatcher and suspends the caller until it is done.
    internal suspend fun <T> onMain(block: suspend () -> T): T =
        withContext(main) { block() }

    fun act(what: suspend Account.() -> Unit) {
        scope.launch(main) { what() }
    }

    fun open(which: Sheet) {
        scope.launch(main) {
            sheet = which
            notice = null
            publish()
            // The first publish shows the sheet at once. The second shows the family-price answer
            // once the server has replied.
            if (which == Sheet.PURCHASE) {
                askFamily()
                publish()
            }
        }
    }

    fun close() {
        scope.launch(main) {
            sheet = null
            // A notice raised while a payment is being awaited survives closing the sheet.
            if (step != Step.Waiting) notice = null
            buyAfterSignIn = null
            publish()
        }
    }

    fun clearNotice() {
        scope.launch(main) {
            notice = null
            publish()
        }
    }

    fun start() {
        scope.launch(main) {
            // Repeated calls are ignored, so device proofs and the first sync happen once per
            // instance.
            if (started) return@launch
            started = true
            publish()
            refreshDeviceProofs()
            sync()
            publish()
        }
    }

    fun lookNow() {
        scope.launch(main) {
            // Only acts while a checkout is being awaited.
            if (step == Step.Waiting) paymentLanded()
        }
    }

    private suspend fun refreshDeviceProofs() {
        val folder = family ?: return
        deviceProofs = withContext(io) {
            RefreshDeviceProofsBlock(folder, this@Account)()
        }
    }

    // Session-ending server errors sign the user out, and any other failure reports OFFLINE
    // without changing state.
    internal suspend fun sync(): Sync {
        val s = session ?: return Sync.NO_SESSION
        val rights = try {
            withContext(io) { server.rights(s) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            return if (e.sessionEnded) {
                leave(Notice.SignedOut)
                Sync.SIGNED_OUT
            } else {
                Sync.OFFLINE
            }
        } catch (e: Exception) {
            return Sync.OFFLINE
        }
        // If the account changed while we were asking about it, this answer is about
        // someone who is no longer signed in.
        return try {
            if (rights.userId != s.userId) return Sync.ANSWERED
            if (session?.userId != s.userId) return Sync.ANSWERED
            val lic = rights.licence
            when {
                // A licence is stored only when it verifies for this user, and rewritten only if
                // it differs. Owned with no or unverifiable licence changes nothing, while not
                // owned clears a stored licence.
                rights.proOwned && lic != null &&
                    licences.verify(lic, s.userId) != null -> if (licence != lic) {
                    licence = lic
                    keep()
                }
                !rights.proOwned && licence != null -> {
                    licence = null
                    keep()
                }
            }
            publish()
            Sync.ANSWERED
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            if (e.sessionEnded) {
                leave(Notice.SignedOut)
                Sync.SIGNED_OUT
            } else {
                Sync.OFFLINE
            }
        } catch (e: Exception) {
            Sync.OFFLINE
        }
    }

    // Clears everything tied to the user but keeps the family code and device proofs. A null
    // reason leaves any existing notice in place.
    internal fun leave(why: Notice?) {
        stopWaitingNow()
        session = null
        licence = null
        familyAnswer = null
        buyAfterSignIn = null
        checkoutUrl = null
        keep()
        if (why != null) notice = why
        publish()
    }

    // Skipped for pro users. With no session, no accepted code and no device proof there is
    // nothing to prove, so the answer is cleared without asking.
    private suspend fun askFamily() {
        if (verified() != null) return
        refreshDeviceProofs()
        val s = session
        val kept = acceptedCode()?.code
        val proof = deviceProof()
        if (s == null && kept == null && proof == null) {
            familyAnswer = null
            return
        }
        try {
            val a = withContext(io) {
                server.familyCheck(s, FamilyProofs(kept, proof))
            }
            // If the session changed while we were asking, the answer belongs to no one
            // who is signed in now.
            if (session?.userId != s?.userId) return
            familyAnswer = s?.userId to a
            if (a.eligible) familyCheckoutUnavailable = false
            // An ineligible reply whose reason concerns the code drops the stored code, so it is
            // not offered again.
            if (!a.eligible && kept != null && a.reason in FamilyCode.CODE_REASONS) {
                code = null
                keep()
            }
            // The server says the user already owns pro, so sync fetches the licence.
            if (a.reason == "already_owned") sync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            if (e.sessionEnded) {
                leave(Notice.SignedOut)
            } else {
                familyAnswer = null
            }
        } catch (e: Exception) {
            familyAnswer = null
        }
    }

    // A 403 means this account cannot get a code. Other non-ending server errors and IO failures
    // show Offline, and each failure returns null.
    suspend fun issueFamilyCode(): IssuedCode? = onMain {
        val s = session ?: return@onMain null
        try {
            withContext(io) { requestFamilyCode(s) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            if (e.sessionEnded) leave(Notice.SignedOut)
            else notice = if (e.status == 403) Notice.CodeUnavailable else Notice.Offline
            publish()
            null
        } catch (e: IOException) {
            notice = Notice.Offline
            publish()
            null
        }
    }

    // Checks run in order: busy, already pro, family price not offered, then not signed in. The
    // last one records the offer so afterSignIn can resume it.
    suspend fun buy(offer: Offer): BuyResult = onMain {
        if (step == Step.Buying || step == Step.Restoring) return@onMain BuyResult.FAILED
        if (verified() != null) return@onMain BuyResult.ALREADY_OWNED
        notice = null

        if (offer == Offer.FAMILY && !offersFamilyPrice()) {
            notice = Notice.FamilyRefused
            publish()
            return@onMain BuyResult.FAILED
        }

        val s = session
        if (s == null) {
            buyAfterSignIn = offer
            notice = Notice.NeedsSignIn
            publish()
            return@onMain BuyResult.NEEDS_SIGN_IN
        }
        // Cancels any earlier payment poll before a new checkout replaces it.
        stopWaitingNow()
        checkout(offer, s).also { publish() }
    }

    private suspend fun checkout(offer: Offer, s: BradaniaSession): BuyResult {
        step = Step.Buying
        publish()
        val family = offer == Offer.FAMILY
        return try {
            val made = withContext(io) { checkoutMade(family, s) }
            val url = withApp(made.url)
            checkoutUrl = url
            val opened = withContext(io) { openUrlSafely(url) }
            if (!opened) notice = Notice.BrowserFailed
            // Waiting starts even when the browser failed, so the kept checkoutUrl can be opened
            // again and payment still detected.
            beginWaiting()
            BuyResult.OPENED
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            when {
                e.code == "already_owned" -> {
                    sync()
                    // The notice is cleared if sync brought in a verified licence. Otherwise the
                    // user is told the server thinks they own it.
                    notice = if (verified() != null) null else Notice.AlreadyOwned
                    BuyResult.ALREADY_OWNED
                }
                e.code == "upgrade_not_eligible" -> {
                    notice = when (FamilyCode.rejection(e.reason)) {
                        FamilyCode.Rejection.EXPIRED -> Notice.CodeExpired
                        FamilyCode.Rejection.USED -> Notice.CodeUsed
                        FamilyCode.Rejection.SAME_EDITION -> Notice.CodeSameEdition
                        FamilyCode.Rejection.INVALID -> Notice.FamilyRefused
                    }
                    // Records an ineligible answer for this user, so familyVia returns null and
                    // the family price disappears.
                    familyAnswer = s.userId to FamilyAnswer(
                        eligible = false,
                        reason = e.reason ?: e.code,
                    )
                    if (e.reason in FamilyCode.CODE_REASONS) {
                        code = null
                        keep()
                    }
                    BuyResult.FAILED
                }
                // A family checkout that is unavailable sets the flag that hides family pricing
                // until an eligible answer arrives.
                e.code == "checkout_unavailable" ||
                    e.status == 400 || e.status == 404 -> {
                    if (family) {
                        familyCheckoutUnavailable = true
                        notice = Notice.FamilyNotYet
                    } else {
                        notice = Notice.NotForSale
                    }
                    BuyResult.FAILED
                }
                e.code == "session_required" -> {
                    notice = Notice.NeedsSignIn
                    BuyResult.FAILED
                }
                e.sessionEnded -> {
                    leave(Notice.SignedOut)
                    BuyResult.FAILED
                }
                else -> {
                    notice = Notice.Offline
                    BuyResult.FAILED
                }
            }
        } catch (e: Exception) {
            notice = Notice.Offline
            BuyResult.FAILED
        } finally {
            // Leaves Waiting, set by beginWaiting, in place, and clears Buying on every other
            // path.
            if (step == Step.Buying) step = null
        }
    }

    // Adds app=bench only to URLs under the server base's /checkout/ path that lack "app=", using
    // "&" if the URL already has a query and "?" otherwise. Any other URL is returned unchanged.
    private fun withApp(url: String): String {
        val base = server.base
        if (!url.startsWith("${base.trimEnd('/')}/checkout/") || "app=" in url) return url
        return url + (if ('?' in url) "&" else "?") + "app=bench"
    }

    // The earlier poll is cancelled first, so only one waiting job exists at a time.
    private fun beginWaiting() {
        waiting?.cancel()
        step = Step.Waiting
        publish()
        waiting = scope.launch(main) {
            var waited = Duration.ZERO
            while (isActive) {
                delay(pollEvery)
                waited += pollEvery
                if (paymentLanded()) return@launch
                if (waited >= pollFor) {
                    // This cancels the very job that is running. The lines after it still run
                    // because they do not suspend.
                    stopWaitingNow()
                    notice = Notice.TimedOut
                    publish()
                    return@launch
                }
            }
        }
    }

    // Arrived is shown only if a wait was in progress. checkoutUrl is cleared whenever the licence
    // verifies.
    private suspend fun paymentLanded(): Boolean {
        sync()
        return if (verified() != null) {
            val wasWaiting = step == Step.Waiting
            stopWaitingNow()
            if (wasWaiting) notice = Notice.Arrived
            checkoutUrl = null
            publish()
            true
        } else {
            false
        }
    }

    suspend fun checkPaymentNow() {
        onMain { paymentLanded() }
    }

    fun openCheckoutAgain() {
        scope.launch(main) {
            val url = checkoutUrl ?: return@launch
            val opened = withContext(io) { openUrlSafely(url) }
            notice = if (opened) null else Notice.BrowserFailed
            publish()
        }
    }

    fun stopWaiting() {
        scope.launch(main) {
            stopWaitingNow()
            checkoutUrl = null
            publish()
        }
    }

    private fun stopWaitingNow() {
        waiting?.cancel()
        waiting = null
        if (step == Step.Waiting) step = null
    }

    // Refused while buying or restoring. The finally clears Restoring even if sync is cancelled.
    suspend fun restore() {
        onMain {
            if (step == Step.Buying || step == Step.Restoring) return@onMain
            notice = null
            if (session == null) {
                notice = Notice.NeedsSignIn
                publish()
                return@onMain
            }
            step = Step.Restoring
            publish()
            val answer = try {
                sync()
            } finally {
                step = null
            }
            // A verified licence wins over the sync outcome, and an ANSWERED or NO_SESSION sync
            // without one means there is nothing to restore.
            notice = when {
                verified() != null -> {
                    stopWaitingNow()
                    Notice.Restored
                }
                answer == Sync.OFFLINE -> Notice.Offline
                answer == Sync.SIGNED_OUT -> Notice.SignedOut
                else -> Notice.NothingToRestore
            }
            publish()
        }
    }

    suspend fun requestSignInCode(email: String): SignInProblem? = onMain {
        // A null result means the code was mailed.
        RequestSignInCodeBlock(email, this@Account)()
    }

    suspend fun signIn(email: String, digits: String): SignInProblem? = onMain {
        SignInCodeBlock(digits, this@Account, email.trim())()
    }

    // A 400 means a bad address when requesting the code and a bad code when signing in. Anything
    // unrecognised, including non-server errors, counts as OFFLINE.
    internal fun signInProblem(e: Exception, atEmail: Boolean): SignInProblem = when (e) {
        is ServerError -> when {
            e.status == 400 -> if (atEmail) SignInProblem.INVALID_EMAIL else SignInProblem.CODE_INVALID
            e.status == 503 && e.code in setOf("mail_unavailable", "account_unavailable") ->
                SignInProblem.MAIL_UNAVAILABLE
            e.status == 401 -> SignInProblem.CODE_INVALID
            e.status == 429 -> SignInProblem.RATE_LIMITED
            else -> SignInProblem.OFFLINE
        }
        else -> SignInProblem.OFFLINE
    }

    // The licence survives only a re-sign-in by the same user. The follow-up work is launched
    // rather than awaited.
    internal fun signedIn(next: BradaniaSession) {
        if (session?.userId != next.userId) licence = null
        session = next
        familyAnswer = null
        notice = null
        keep()
        publish()
        scope.launch(main) { afterSignIn(next) }
    }

    private suspend fun afterSignIn(next: BradaniaSession) {
        // Another sign-in or a sign-out may have happened before this ran, and then the follow-up
        // belongs to no one.
        if (session?.userId != next.userId) return
        sync()
        askFamily()
        val chosen = buyAfterSignIn
        buyAfterSignIn = null
        publish()
        if (chosen == null || verified() != null) return
        // A remembered family offer goes ahead only if the family price is still offered. A
        // regular offer is dropped when the family price has become available.
        val stillOffered = if (chosen == Offer.FAMILY) offersFamilyPrice() else !offersFamilyPrice()
        if (!stillOffered) return
        checkout(chosen, next)
        publish()
    }

    suspend fun signOut() {
        onMain {
            val s = session ?: return@onMain
            // The server call's outcome is ignored, so local state is cleared even when it fails.
            runCatching { withContext(io) { SignOutStep(this@Account, s)() } }
            leave(null)
        }
    }

    // Returns true only after the server accepted the deletion, and then the user is signed out
    // locally without a notice.
    suspend fun deleteAccount(): Boolean = onMain {
        val s = session ?: return@onMain false
        try {
            withContext(io) { requestDeletion(s) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ServerError) {
            if (e.sessionEnded) leave(Notice.SignedOut)
            else {
                notice = Notice.Offline
                publish()
            }
            return@onMain false
        } catch (e: Exception) {
            notice = Notice.Offline
            publish()
            return@onMain false
        }
        leave(null)
        true
    }

    companion object {
        fun looksLikeAnAddress(text: String): Boolean =
            Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(text) && text.length <= 254
    }
}
