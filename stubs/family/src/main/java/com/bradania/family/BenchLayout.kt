// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import java.time.Duration

/**
 * Where the shared bench files stand inside `<family>/bench/`: `index.json` (Bench's [BenchIndex]),
 * one answers file per reader edition, and `inbox/<id>.json` ([BenchInboxItem]s readers leave for Bench).
 */
object BenchLayout {
    /** How long an inbox item waits to be placed before it is dropped. */
    val INBOX_LIFETIME: Duration = Duration.ofDays(7)

    /** The answers file of [edition], relative to the bench folder. */
    fun answers(edition: ReaderEdition): String = "answers/${edition.id}.json"
}
