package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.account.Account

/**
 * Suspends until checkPaymentNow() returns, so it needs a coroutine caller.
 */
private suspend fun Account.checkPaymentWhileWaiting() { checkPaymentNow() }
