package com.bradania.bench.desktop.account

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

/**
 * Asks the server to mail a sign-in code to the address. Returns null once it has been
 * sent, or why it could not be.
 */
internal class RequestSignInCodeBlock(private val email: String, private val account: Account) {
    suspend operator fun invoke(): SignInProblem? {
        // Trimmed first, so surrounding spaces never make a valid address fail.
        val address = email.trim()
        if (!Account.looksLikeAnAddress(address)) return SignInProblem.INVALID_EMAIL
        try {
            withContext(account.io) { RequestSignInCodeAction(account, address)() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (gone: Exception) {
            return account.signInProblem(gone, true)
        }
        return null
    }
}
