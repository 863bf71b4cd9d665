package com.bradania.bench.desktop.account

/** What came of redeeming a code. */
enum class CodeResult {
    /** The code was accepted. */
    ACCEPTED,

    /** The code is not valid. */
    INVALID,

    /** The code has expired. */
    EXPIRED,

    /** The code was redeemed before. */
    USED,

    /** A code has already been accepted in this edition. */
    SAME_EDITION,

    /** No network, or the cloud would not take it.
     *  Not Invalid: the code may be perfectly fine. */
    UNAVAILABLE,
}
