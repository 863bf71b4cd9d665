package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.account.Account

/**
 * Suspends for the whole of signOut() and needs a coroutine caller.
 */
private suspend fun Account.signOutAccount() { signOut() }
