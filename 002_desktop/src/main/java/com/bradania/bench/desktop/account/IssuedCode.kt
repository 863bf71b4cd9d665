package com.bradania.bench.desktop.account

import java.time.Instant

/** A family code the server issued to this owner. */
data class IssuedCode(val code: String, val expiresAt: Instant?, val edition: String?)
