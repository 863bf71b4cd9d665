package com.bradania.bench.desktop.account

/** Runs [what] against this account. */
internal suspend fun Account.act(what: suspend (Account) -> Unit) {
    // [what] runs in the caller's coroutine context, and its exceptions propagate unchanged.
    what(this)
}
