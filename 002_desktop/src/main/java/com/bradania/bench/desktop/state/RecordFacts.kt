package com.bradania.bench.desktop.state

import com.bradania.bench.records.HistoryEntry
import com.bradania.bench.records.PredictionState

/**
 * A record's prediction state together with its history entries.
 */
class RecordFacts(
    /** The record's prediction state. */
    val prediction: PredictionState,
    /** The record's history entries. */
    val history: List<HistoryEntry>,
)
