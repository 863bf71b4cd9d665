package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.writeWhole
import com.bradania.bench.records.DeviceId
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The machine's identity, kept in a file in the app's own folder.
 */
object Device {
  private val shape = Regex("[0-9a-f]{8}")

  /**
   * The id of this machine, drawn on first use and kept after. When the file cannot be read or
   * written, a fresh id is drawn instead.
   */
  fun id(appFolder: Path): String {
    val file = appFolder.resolve("device")
    return try {
      // Trimmed contents other than eight lowercase hex digits count as no id and are overwritten.
      val kept = if (Files.isRegularFile(file)) Files.readString(file).trim().takeIf { it.matches(shape) } else null
      kept ?: DeviceId.draw().also { writeWhole(file, it + "\n") }
    } catch (_: IOException) {
      // Nothing is kept here, so each failing call may give a different id.
      DeviceId.draw()
    }
  }
}
