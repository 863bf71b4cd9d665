/*
 * Works out, from a record and its history, whether a prediction was locked and then changed
 * before or after its first linked result. History entries with no time or no event are dropped,
 * and the rest are sorted by instant, then by file. The hashes of later entries, plus the record's
 * current hash, are compared with the lock and link hashes. The Booleans that can be null use null
 * when the hashes cannot decide.
 */
package com.bradania.bench.records

import java.time.OffsetDateTime

class PredictionState(record: RecordFile, history: List<HistoryEntry>) {
    private val events = history
        .filter { it.at != null && it.event != null }
        .sortedWith(compareBy({ it.at!!.toInstant() }, { it.file }))
    private val locks = events.filter { it.event == HistoryEvent.PredictionLocked }
    private val links = events.filter { it.event == HistoryEvent.ResultLinked }
    private val firstLink = links.firstOrNull()

    val isLocked: Boolean = record.isPredictionLocked
    val isEditedAfterLock: Boolean = record.isPredictionEditedAfterLock
    val hasResult: Boolean = firstLink != null || !record.section(SectionKey.Result)?.text.isNullOrEmpty()
    val firstResult: OffsetDateTime? = firstLink?.at
    val lockBeforeResult: HistoryEntry? = firstLink?.let { link ->
        val firstAt = link.at!!
        // Takes the last lock strictly earlier than the first link, so a lock at the same instant
        // does not count.
        locks.lastOrNull { it.at!!.toInstant() < firstAt.toInstant() }
    }
    private val later = firstLink?.let { link ->
        val firstAt = link.at!!
        val tail = events
            .filter { it.at!!.toInstant() >= firstAt.toInstant() && it !== link && it !== lockBeforeResult }
            .mapNotNull { it.predictionSha256 }
        tail + record.predictionSha256
    }.orEmpty()

    val isEditedBeforeResult: Boolean? = if (lockBeforeResult == null) false
    else if (firstLink?.predictionSha256 != null)
        firstLink.predictionSha256 != lockBeforeResult.predictionSha256
    else if (later.all { it == lockBeforeResult.predictionSha256 })
        false
    else
        null
    val isEditedAfterResult: Boolean? = if (firstLink == null) false
    else if (firstLink.predictionSha256 != null)
        later.any { it != firstLink.predictionSha256 }
    else if (lockBeforeResult != null)
        if (later.all { it == lockBeforeResult.predictionSha256 }) false else null
    else null
    val isLockedOnlyAfterResult: Boolean = isLocked && firstLink != null && lockBeforeResult == null
    val isJudgedWithoutLock: Boolean = record.judgment != null && run {
        val judged = record.judged?.toInstant()
        val firstLock = locks.firstOrNull()?.at ?: record.predictionLocked
        !(isLocked && (judged == null || firstLock == null || firstLock.toInstant() <= judged))
    }
}
