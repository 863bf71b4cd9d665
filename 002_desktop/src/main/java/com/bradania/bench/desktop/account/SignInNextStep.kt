package com.bradania.bench.desktop.account

/**
 * Spends the code for the account's session.
 */
internal class SignInNextStep(private val account: Account, private val email: String, private val code: String) {
    /**
     * The email is trimmed again here; the code goes as given.
     */
    suspend operator fun invoke(): BradaniaSession = account.server.signIn(email.trim(), code)
}
