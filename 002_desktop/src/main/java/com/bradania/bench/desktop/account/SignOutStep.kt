package com.bradania.bench.desktop.account

/**
 * Tells the server that the session is signed out.
 */
internal class SignOutStep(private val account: Account, private val session: BradaniaSession) {
    /**
     * Server failures propagate to the caller; nothing is caught here.
     */
    suspend operator fun invoke() = account.server.signOut(session)
}
