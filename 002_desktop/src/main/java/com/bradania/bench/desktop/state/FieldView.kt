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
) {
  /** Typed here: the text changes, the revision stays. */
  fun withText(text: String): FieldView = copy(text = text)

  /** Kept typing put back over [now]; when the record [moved] on since, [now] is offered as theirs. */
  fun keepTyped(typed: String, now: String, moved: Boolean): FieldView =
    copy(text = typed, revision = revision + 1, theirs = if (moved) now else null)
}
