package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException

/**
 * One field as the screen shows it: what is there, its revision, what is proposed instead,
 * and what was refused.
 */
data class FieldView(
  val text: String,
  /** The revision of this field's text. */
  val revision: Int = 0,
  /** Another value proposed for this field, when there is one. */
  val theirs: String? = null,
  /** Why the last attempt here was refused, when it was. */
  val refusal: RecordException.Reason? = null,
)
