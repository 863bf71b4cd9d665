package com.bradania.bench.desktop.account

/** Asks the server to issue a family code. */
internal suspend fun Account.requestFamilyCode(s: BradaniaSession): IssuedCode =
    server.familyCode(s)
