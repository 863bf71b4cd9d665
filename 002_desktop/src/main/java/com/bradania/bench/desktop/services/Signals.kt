/*
 * Carries the app's reported events through a plain interface whose every method defaults to doing
 * nothing. Callers hold a Signals value, so they never touch the telemetry directly. None keeps
 * all the empty defaults. To overrides each method and passes its arguments unchanged to the
 * matching BenchTelemetry call.
 */
package com.bradania.bench.desktop.services

import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep

/**
 * The events the app reports, reached as a plain object rather than as Compose state:
 * [None] drops them, [To] forwards them to [BenchTelemetry].
 */
interface Signals {
  /**
   * Empty default bodies let None declare nothing. A new event added here but not overridden in To
   * is silently dropped by To as well.
   */
  fun studyCreated(way: String) {}
  fun predictionLocked(resultBefore: Boolean) {}
  fun resultLinked(locked: Boolean, fromFigure: Boolean) {}
  fun judged(judgment: Judgment, next: NextStep?, locked: Boolean) {}
  fun figureCreated(kind: FigureKind?, source: String) {}
  fun testChosen(test: String, kind: FigureKind?) {}
  fun dataAccepted() {}
  fun exported(right: String, formats: Set<ExportFormat>, scripts: Boolean, sourceData: Boolean, journal: Boolean, panels: Boolean) {}
  /**
   * Overrides inherit this default, so a call through To with no reason still passes "export" to
   * the telemetry.
   */
  fun proShown(reason: String = "export") {}
  fun groundAdded(via: String, edition: String, section: String) {}
  fun groundBound(result: String, edition: String) {}
  fun groundRemoved(state: String) {}

  /** Drops every signal. */
  object None : Signals

  /** Forwards every signal to the telemetry. */
  class To(private val telemetry: BenchTelemetry) : Signals {
    override fun studyCreated(way: String) = telemetry.studyCreated(way)
    override fun predictionLocked(resultBefore: Boolean) = telemetry.predictionLocked(resultBefore)
    override fun resultLinked(locked: Boolean, fromFigure: Boolean) = telemetry.resultLinked(locked, fromFigure)
    override fun judged(judgment: Judgment, next: NextStep?, locked: Boolean) = telemetry.judged(judgment, next, locked)
    /**
     * This block body discards whatever the telemetry call returns, unlike the expression-bodied
     * overrides around it.
     */
    override fun figureCreated(kind: FigureKind?, source: String) { telemetry.figureCreated(kind, source) }
    override fun testChosen(test: String, kind: FigureKind?) { telemetry.testChosen(test, kind) }
    override fun dataAccepted() = telemetry.dataAccepted()
    /**
     * The four booleans are passed by position, so swapping two of them would still compile.
     */
    override fun exported(right: String, formats: Set<ExportFormat>, scripts: Boolean, sourceData: Boolean, journal: Boolean, panels: Boolean) =
      telemetry.exported(right, formats, scripts, sourceData, journal, panels)
    override fun proShown(reason: String) = telemetry.proShown(reason)
    override fun groundAdded(via: String, edition: String, section: String) = telemetry.groundAdded(via, edition, section)
    override fun groundBound(result: String, edition: String) = telemetry.groundBound(result, edition)
    override fun groundRemoved(state: String) = telemetry.groundRemoved(state)
  }
}
