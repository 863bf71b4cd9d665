/*
 * Searches the shared folders, or only the one whose root equals only, for a writable, non-draft
 * record with the given id.
 */
package com.bradania.bench.desktop.state

import java.io.IOException
import java.nio.file.Path

internal suspend fun findRecord(
    share: ReaderShare,
    only: Path?,
    records: ReaderShare.Records,
    id: String,
): ReaderShare.Found? {
    share.folders().forEach { folder ->
        if (only != null && folder.root != only) return@forEach
        // Each root is listed at most once per records.read cache. A failed listing is cached as
        // empty.
        val read = records.read.getOrPut(folder.root) {
            try {
                folder.records()
            } catch (_: IOException) {
                emptyList()
            }
        }
        val file = read.firstOrNull { it.id == id } ?: return@forEach
        // The first folder holding the id decides the result, so a read-only or draft match
        // returns null.
        return if (file.isWritable && !file.isDraft) ReaderShare.Found(folder, file) else null
    }
    return null
}
