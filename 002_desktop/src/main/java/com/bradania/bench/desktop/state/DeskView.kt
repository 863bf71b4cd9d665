package com.bradania.bench.desktop.state

import com.bradania.bench.records.HistoryEntry
import com.bradania.bench.records.HistoryEvent
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.PredictionState
import com.bradania.bench.records.RecordFile

/**
 * Everything the views need, in one value.
 */
data class DeskView(
  /** What is open right now, by name, or null when nothing is. */
  val file: String? = null,

  /** The working version of the open file. */
  val record: RecordFile? = null,

  /** The state of the prediction, or null when there is none. */
  val prediction: PredictionState? = null,

  /** Settled changes, oldest first — predictions, results, judgments and the rest. */
  val history: List<HistoryEntry> = emptyList(),

  /** The earlier version of the open file, when there is one. */
  val earlier: RecordFile? = null,

  /** The writing, field by field. */
  val fields: Map<Field, FieldView> = Field.entries.associateWith { FieldView("") },

  /** The page showing. */
  val page: DeskPage = DeskPage.Writing,

  /** The marks on the open one, once settled. */
  val judgment: Judgment? = null,

  /** The step the record asks for, when that can be said at all. */
  val next: NextStep? = null,

  /** The reason the open file could not be read. */
  val refusal: Refusal? = null,

  /** What keeps the desk from working, when something does. */
  val trouble: Trouble? = null,

  /** True when the working version cannot be saved. */
  val cannotSave: Boolean = false,

  /** A section to open on, counted so asking again is never mistaken for having asked already. */
  val look: Pair<Spot, Int>? = null,
) {
  // Throws when the map lacks this field; the default holds every entry, so any replacement map
  // must too.
  fun text(field: Field) = fields.getValue(field).text

  /** Only judgments that carry a time, newest first. */
  val judgments: List<HistoryEntry>
    get() = history.filter { it.event == HistoryEvent.Judged && it.at != null }.reversed()

  /**
   * The locked prediction, when it differs from the one in the current record. Before any result
   * it is the newest timed lock in the history; after one, the lock that came before the result.
   */
  val original: HistoryEntry?
    get() {
      // Without a prediction state there is no lock to compare against.
      val known = prediction ?: return null
      // With no first result yet, the lock in force is simply the latest one.
      val commitment = when (known.firstResult) {
        // History runs oldest first, so lastOrNull finds the newest lock; untimed entries are
        // passed over.
        null -> history.lastOrNull { it.event == HistoryEvent.PredictionLocked && it.at != null }
        else -> known.lockBeforeResult
      } ?: return null
      // When they agree there is nothing to name — and so nothing to show.
      return commitment.takeIf { it.predictionSha256 != record?.predictionSha256 }
    }
}
