package com.bradania.bench.desktop.account

/** A short message shown to the buyer. */
enum class Notice {
    NeedsSignIn,

    SignedOut,

    /** Couldn't reach the server. */
    Offline,

    /** Couldn't open the buyer's browser. */
    BrowserFailed,

    /** Nothing is sold for this yet. */
    NotForSale,

    /** There is no family seat yet. */
    FamilyNotYet,

    /** The family seat was refused. */
    FamilyRefused,

    /** The code has expired. */
    CodeExpired,

    /** The code has been redeemed already. */
    CodeUsed,

    /** The code is for the edition the buyer already owns. */
    CodeSameEdition,

    /** The buyer already owns this. */
    AlreadyOwned,

    /** Nothing happened in time; a timeout cannot tell whether the purchase went through. */
    TimedOut,

    /** A redeemed code. */
    CodeAccepted,

    Arrived,

    Restored,

    /** Restore reached the server and the account carries nothing for this edition. */
    NothingToRestore,

    /** No code is available. */
    CodeUnavailable,
}
