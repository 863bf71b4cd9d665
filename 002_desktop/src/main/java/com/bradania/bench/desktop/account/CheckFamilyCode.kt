package com.bradania.bench.desktop.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * A family member checks an owner's code. The code is stored only when the server answers that it
 * is eligible. Any failure collapses to [CodeResult.UNAVAILABLE].
 */
internal suspend fun Account.checkFamilyCode(typed: String): CodeResult = onMain {
    // Unparseable input returns INVALID before any server call, publish or state change.
    val canonical = FamilyCode.canonical(typed) ?: return@onMain CodeResult.INVALID
    // Read once so the request and the remembered answer refer to the same user.
    val s = session
    val result = try {
        // The network call leaves the main thread, and the state changes below happen back on it.
        val a = withContext(io) { server.familyCheck(s, FamilyProofs(canonical, null)) }
        // The answer is remembered together with the user it was asked for.
        familyAnswer = s?.userId to a
        if (a.eligible) {
            code = AccountFile.Code(canonical, clock(), a.sourceEdition)
            keep()
            familyCheckoutUnavailable = false
            notice = Notice.CodeAccepted
            CodeResult.ACCEPTED
        } else when (a.reason) {
            "no_upgrade" -> CodeResult.UNAVAILABLE
            // This account already owns the upgrade: reconcile entitlement from the server, then
            // report UNAVAILABLE.
            "already_owned" -> { sync(); CodeResult.UNAVAILABLE }
            else -> when (FamilyCode.rejection(a.reason)) {
                FamilyCode.Rejection.EXPIRED -> CodeResult.EXPIRED
                FamilyCode.Rejection.USED -> CodeResult.USED
                FamilyCode.Rejection.SAME_EDITION -> CodeResult.SAME_EDITION
                FamilyCode.Rejection.INVALID -> CodeResult.INVALID
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is never reported as UNAVAILABLE or published.
        throw e
    } catch (e: Exception) {
        // A session the server declared ended signs the user out.
        if (e is ServerError && e.sessionEnded) {
            leave(Notice.SignedOut)
        }
        CodeResult.UNAVAILABLE
    }
    // Reached on every non-cancelled path, including rejections and failures.
    publish()
    result
}
