/*
 * Looks the place's record up again by id in a fresh folder listing and computes the grounds
 * addition with a mark supplier that always returns mark. Only the target section is written back,
 * and only when the addition reports a change.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordWriter
import com.bradania.bench.records.SectionKey
import java.io.IOException

/** Adds [block] to the [wanted] section of the place's record and writes the section when that changes it. */
internal suspend fun addGroundToRecord(
    place: ReaderShare.Found,
    wanted: SectionKey,
    block: Grounds.Block,
    mark: String?,
    share: ReaderShare,
): Grounds.Adding? =
    try {
        // If the record is no longer listed in the folder, the function returns null and nothing
        // is written.
        place.folder.records()
            .firstOrNull { it.id == place.record.id }
            ?.let { file ->
                Grounds.adding(file, wanted, listOf(block)) { mark }.also { adding ->
                    if (adding.changed) {
                        // The write carries share.device and share.now. An unchanged adding is
                        // still returned.
                        RecordWriter(place.folder, share.device, share.now)
                            .setSections(file, mapOf(adding.target.key to adding.after))
                    }
                }
            }
    } catch (_: RecordException) {
        // Record and IO failures give the same null as a missing record.
        null
    } catch (_: IOException) {
        null
    }
