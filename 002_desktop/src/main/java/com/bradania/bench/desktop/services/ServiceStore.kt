package com.bradania.bench.desktop.services

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The small bits of service state kept in a JSON file: an id we minted, the day the first one was
 * seen, and whether this machine has reported itself (see [ServiceState.newInstallSent]).
 */
class ServiceStore(private val file: Path) {
  /**
   * Read once, at construction. A missing file, an unreadable file or bad JSON all start from
   * defaults.
   */
  private val current = MutableStateFlow(read())
  val state: StateFlow<ServiceState> = current

  private fun read(): ServiceState =
    try {
      if (Files.isRegularFile(file)) JSON.decodeFromString(ServiceState.serializer(), Files.readString(file))
      else ServiceState()
    } catch (_: IOException) {
      ServiceState() // unreadable → act as if never written
    } catch (_: SerializationException) {
      ServiceState()
    } catch (_: IllegalArgumentException) {
      ServiceState()
    }

  @Synchronized
  fun change(how: (ServiceState) -> ServiceState) {
    val next = how(current.value)
    // An unchanged state skips the write, so repeated no-op calls never touch the file.
    if (next == current.value) return
    // Memory is updated before the write, so a failed write still keeps the new value for this
    // run.
    current.value = next
    // Persisting is best-effort.
    try {
      writeWhole(file, JSON.encodeToString(ServiceState.serializer(), next) + "\n")
    } catch (_: IOException) {
    }
  }

  /** The anonymous id we stamp batches with — one we mint and keep. */
  fun analyticsId(): String =
    current.value.analyticsId ?: run {
      val id = UUID.randomUUID().toString()
      // Keeps any id already stored rather than replacing it.
      change { it.copy(analyticsId = it.analyticsId ?: id) }
      current.value.analyticsId ?: id
    }

  /** The day the first one was seen — yyyy-MM-dd, minted once. */
  fun firstDay(today: LocalDate): String =
    current.value.firstDay ?: run {
      val day = today.toString()
      change { it.copy(firstDay = it.firstDay ?: day) }
      day
    }

  companion object {
    /** The name of the file these are written to. */
    const val FILE_NAME = "services.json"

    /**
     * Extra keys are ignored, and JSON nulls in non-null fields fall back to their defaults.
     */
    private val JSON = Json { ignoreUnknownKeys = true; coerceInputValues = true; prettyPrint = true }
  }
}
