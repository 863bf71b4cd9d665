package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.account.Account

/**
 * Suspends until deleteAccount() returns on this receiver, from a coroutine only.
 */
private suspend fun Account.deleteThisAccount() { deleteAccount() }
