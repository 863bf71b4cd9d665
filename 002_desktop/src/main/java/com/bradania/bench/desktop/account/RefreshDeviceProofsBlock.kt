package com.bradania.bench.desktop.account

import kotlin.Pair

/**
 * Reads the verified entries of the other accounts' licences in the folder. Any failure
 * yields an empty list.
 */
internal class RefreshDeviceProofsBlock(private val folder: OwnerLicences, private val account: Account) {
    operator fun invoke(): List<Pair<String, String>> = try {
        // Every Throwable, errors included, is caught, so callers never see this throw.
        folder.verifiedOthers(account.licences)
    } catch (cancelled: Throwable) {
        emptyList()
    }
}
