package com.bradania.bench.desktop.state

import com.bradania.bench.records.SectionKey

/**
 * The fields of one version, in the order they are shown, each with its section when it has one.
 */
enum class Field(val section: SectionKey?) {
  /**
   * Declaration order is display order; Title and Due have no section, so theirs is null.
   */
  Title(null),
  Question(SectionKey.Question),
  Prediction(SectionKey.Prediction),
  Criteria(SectionKey.Criteria),
  Due(null),
  Tried(SectionKey.Tried),
  Result(SectionKey.Result),
  Judgment(SectionKey.Judgment),
  Next(SectionKey.Next),
  Why(SectionKey.Why),
  ;

  /** The fields that are one line by nature rather than by length. */
  val isOneLine: Boolean get() = this == Title || this == Due
}
