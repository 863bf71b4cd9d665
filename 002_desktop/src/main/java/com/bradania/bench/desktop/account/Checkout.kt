package com.bradania.bench.desktop.account

/** A purchase link for the signed-in account. */
data class Checkout(
    val url: String,
    /** The transaction behind the link, or null when there is none. */
    val transactionId: String?,
)
