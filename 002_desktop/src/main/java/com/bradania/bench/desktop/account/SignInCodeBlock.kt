package com.bradania.bench.desktop.account

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

/**
 * Finishes the sign-in with the account address and the six-digit code. Returns null
 * once the desktop has signed in, or why it could not.
 */
internal class SignInCodeBlock(private val digits: String, private val account: Account, private val email: String) {
    suspend operator fun invoke(): SignInProblem? {
        // Whitespace anywhere is dropped: "123 456" becomes "123456".
        val code = digits.filterNot { it.isWhitespace() }
        // Only exactly six ASCII digits 0-9 pass.
        if (code.length != 6 || code.any { it !in '0'..'9' }) return SignInProblem.CODE_INVALID
        val session = try {
            withContext(account.io) { SignInNextStep(account, email, code)() }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (gone: Exception) {
            return account.signInProblem(gone, false)
        }
        // Reached only after the server returned a session.
        account.signedIn(session)
        return null
    }
}
