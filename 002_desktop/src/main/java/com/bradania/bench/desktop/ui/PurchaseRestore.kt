package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.account.Account

/**
 * Same restore() call as restoreAccount, each private to its own file.
 */
private suspend fun Account.restorePurchaseFromBody() { restore() }
