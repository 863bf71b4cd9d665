package com.bradania.bench.desktop.account

/** The server's answer to a family check. */
data class FamilyAnswer(
    val eligible: Boolean,
    val proof: String? = null,
    val sourceEdition: String? = null,
    val reason: String? = null,
)
