package com.bradania.bench.desktop.account

/**
 * Asks the server to mail a sign-in code, in the desktop's locale.
 */
internal class RequestSignInCodeAction(private val account: Account, private val address: String) {
    /**
     * The locale is read on each call, so later changes apply.
     */
    suspend operator fun invoke() =
        account.server.requestCode(address, account.locale())
}
