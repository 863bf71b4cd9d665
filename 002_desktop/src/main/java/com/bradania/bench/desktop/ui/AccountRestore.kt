package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.account.Account

/**
 * Suspends until restore() returns, so it must be called from a coroutine.
 */
private suspend fun Account.restoreAccount() { restore() }
