package com.bradania.bench.desktop.account

/**
 * The licences the account holds.
 *
 * [licence] is the signed licence the account is holding, if any.
 */
data class Rights(
    val userId: String,
    val proOwned: Boolean,
    val proSource: String?,
    val licence: String?,
)
