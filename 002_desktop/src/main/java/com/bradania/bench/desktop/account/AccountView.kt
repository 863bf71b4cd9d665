package com.bradania.bench.desktop.account

/**
 * What the Account screen shows: which ownership section is present, and the
 * status line up top.
 */
data class AccountView(
    val email: String? = null,
    /** The user owns Pro right now. */
    val isPro: Boolean = false,
    /** Pro was paid for, so "Buy Pro" is not offered again. */
    val proBought: Boolean = false,
    /** The one line under the header; null hides the note. */
    val step: Step? = null,
    /** A result the user has not dismissed, kept apart from [step]. */
    val notice: Notice? = null,
    /** Whether the family price is offered. */
    val offersFamilyPrice: Boolean = false,
    /** Where the family records came from, for the lead-in. */
    val familySource: String? = null,
    /** Show the single redemption line under the card. */
    val offersCodeLine: Boolean = false,
    /** The offer to send a freshly signed-in user onward to, or null
     *  when there is nothing to do. */
    val buyAfterSignIn: Offer? = null,
    /** The purchase link waiting for the user to come back from the browser. */
    val checkoutUrl: String? = null,
    /** The detail screen on top of the section, or null for the section itself. */
    val sheet: Sheet? = null,
)
