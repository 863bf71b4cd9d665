package com.bradania.bench.desktop.account

/** What came of the buy tap. */
enum class BuyResult {
    /** A browser tab is open. */
    OPENED,

    /** There is no account to send the order to, so the user signs in first. */
    NEEDS_SIGN_IN,

    /** Pro is already owned. */
    ALREADY_OWNED,

    /** The purchase could not be started. */
    FAILED,
}
