package com.bradania.bench.desktop.account

/**
 * Syncs the folder's own entry to the wanted value.
 */
internal class SyncFamilyFolderAction(private val folder: OwnerLicences, private val wanted: String?) {
    /**
     * Not suspending, so this runs on the caller's thread.
     */
    operator fun invoke() = folder.syncOwn(wanted)
}
