package com.bradania.bench.desktop.services

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The services that surround the desktop app — update checks, the anonymous usage signal, crash
 * reporting — behind one object, so [start] reads in order:
 *   1. persist the first day we saw one,
 *   2. apply the consent,
 *   3. then — consent already applied — say we launched.
 *
 * Crash reporting follows the same consent as the telemetry.
 */
class Services(
  /** The small bits of service state written locally — null while [off]. */
  val store: ServiceStore?,
  /** The reporting. Route through here, never around it. */
  val telemetry: BenchTelemetry,
  private val crashes: CrashReporting?,
  /** The version check. Null while [off]. */
  val updates: Updates?,
  /** The family. Null while [off]. */
  val family: Family?,
  private val version: String,
  private val openUrl: (String) -> Unit,
  private val today: () -> LocalDate = { LocalDate.now(ZoneId.systemDefault()) },
) {
  // The stored choice wins. With no store the default is true, and the first apply then starts the
  // reporting.
  private val sharing = MutableStateFlow(store?.state?.value?.shareUsage ?: true)
  val shareUsage: StateFlow<Boolean> = sharing

  /** The signals, handed as a plain object that forwards to [telemetry]. */
  val signals: Signals = Signals.To(telemetry)

  /** Stamp the first day we saw one, apply the consent to the reporting, then say we launched. */
  fun start() {
    store?.firstDay(today())
    apply()
    // Comes after apply, so the launch event honours the consent just applied.
    telemetry.launched()
    family?.folder?.writeApp(version)
  }

  /** Checks whether the version is stale, then refreshes the family. */
  suspend fun lookAround() {
    updates?.checkIfStale()
    family?.refresh()
  }

  /** Keep the student's choice in the local store, then apply it. */
  fun setShareUsage(on: Boolean) {
    store?.change { it.copy(shareUsage = on) } // local state — always kept, regardless of the consent
    // Set before apply, which reads the choice back from here.
    sharing.value = on
    apply()
  }

  private fun apply() {
    val on = sharing.value
    telemetry.apply(on)
    // A failure in crash reporting is swallowed, so the new-install step below still runs.
    runCatching { crashes?.apply(on) }
    val store = this@Services.store ?: return
    // Once, and only once: gated by state that persists across runs, and only while the
    // telemetry is running.
    if (telemetry.running && !store.state.value.newInstallSent) {
      telemetry.newInstall()
      // Marked only after the event was sent. If the write fails, the mark lasts only for this
      // run.
      store.change { it.copy(newInstallSent = true) }
    }
  }

  /**
   * User-initiated: records which family page was opened and opens it, if [AppUpdate.opens]
   * accepts the URL.
   */
  fun openFamilyPage(id: String, url: String) {
    // A rejected URL records no event and opens nothing.
    if (!AppUpdate.opens(url)) return
    telemetry.familyOpened(id)
    openUrl(url)
  }

  companion object {
    /** A set with every service off. */
    fun off(): Services =
      Services(
        store = null,
        telemetry = BenchTelemetry(null, null, false, false),
        crashes = null,
        updates = null,
        family = null,
        version = "",
        openUrl = {},
      )
  }
}

/** The day the first one was seen (yyyy-MM-dd). */
fun ServiceStore.firstSessionDate(): String? = state.value.firstDay
