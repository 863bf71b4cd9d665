package com.bradania.bench.desktop.account

/** Requests deletion of this account. */
internal suspend fun Account.requestDeletion(s: BradaniaSession) {
    // Server failures propagate to the caller, and no local state is cleared here.
    server.deleteAccount(s)
}
