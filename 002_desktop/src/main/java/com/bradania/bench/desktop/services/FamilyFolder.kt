package com.bradania.bench.desktop.services

import java.io.IOException
import java.nio.file.Files
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.io.path.name
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * This app's slot in the Family folder: one statement of who is here
 * (`app-<edition>.json`), and a listing of the other editions' marks.
 */
class FamilyFolder(val dir: Path) {
    /** The mark file of [edition] in this folder. */
    fun appFile(edition: String): Path = dir.resolve("app-$edition.json")

    /** Publish this build's mark; true when it was written. Folder-shaped
        trouble is [false], not a crash. */
    fun writeApp(version: String, now: Instant = Instant.now()): Boolean = try {
        // The folder may not exist yet; it is created owner-only where the platform allows.
        createDirectories()
        // Seconds only, so writtenAt is ISO-8601 text with no fractional part.
        val marker = Marker(EDITION, version, now.truncatedTo(ChronoUnit.SECONDS).toString())
        // Anyone listing the folder sees the old mark or the new one, never a torn file.
        writeWhole(appFile(EDITION), JSON.encodeToString(Marker.serializer(), marker))
        true
    } catch (_: IOException) {
        false
    } catch (_: SecurityException) {
        false
    }

    /** The editions in the folder right now that are not this one, sorted.
        Only regular files whose names match the mark pattern count. An
        unreadable folder reads as nobody. */
    fun appsHere(): Set<String> {
        return try {
            // use closes the stream, so the set must be built inside it.
            Files.newDirectoryStream(dir).use { entries ->
                entries.mapNotNull { entry ->
                    val edition = APP.matchEntire(entry.name)?.groupValues?.get(1)
                    // This edition's own mark is skipped, and directories with mark-like names are
                    // ignored.
                    if (edition != null && edition != EDITION && Files.isRegularFile(entry)) edition
                    else null
                }.toSortedSet()
            }
        } catch (_: IOException) {
            emptySet()
        } catch (_: SecurityException) {
            emptySet()
        }
    }

    private fun createDirectories() {
        createPrivately(dir)
    }

    companion object {
        const val EDITION = "bench"
        /**
         * Must stay equal to the name appFile(EDITION) produces.
         */
        const val APP_FILE = "app-bench.json"
        /**
         * Whole-name match of lowercase letters and digits, so "app-Bench.json" does not count.
         */
        private val APP = Regex("app-([a-z0-9]+)\\.json")

        // Default values are written out too.
        private val JSON = Json { encodeDefaults = true }

        /** Create [folder] readable by its owner only where POSIX permissions
            are supported; elsewhere, or when that fails, a plain create. */
        fun createPrivately(folder: Path) {
            // An existing folder keeps whatever permissions it already has.
            if (Files.isDirectory(folder)) return
            if ("posix" in FileSystems.getDefault().supportedFileAttributeViews()) {
                try {
                    Files.createDirectories(
                        folder,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))
                    )
                    return
                } catch (_: IOException) {
                    // Falls through to the plain create.
                }
            }
            // Failures here propagate; writeApp turns them into false.
            Files.createDirectories(folder)
        }

        /** Where the folder lives on this machine: under the per-user app data
            location. [os] is the desktop runtime's name ("windows" / "macos" /
            else) — both parameters exist so the rule is provable from any
            machine, not only the OS it names. */
        fun location(
            os: String,
            home: Path,
            env: (String) -> String? = System::getenv,
        ): Path {
            return if (os == "windows") {
                val appdata = env("APPDATA")
                // A blank APPDATA counts as unset.
                val base = if (appdata.isNullOrBlank()) home.resolve("AppData/Roaming")
                else Path.of(appdata)
                base.resolve("Bradania").resolve("family")
            } else if (os == "macos") {
                home.resolve("Library/Application Support/Bradania/family")
            } else {
                val dataHome = env("XDG_DATA_HOME")
                val base = if (dataHome.isNullOrBlank()) home.resolve(".local/share")
                else Path.of(dataHome)
                // Lowercase here, unlike the Windows and macOS paths.
                base.resolve("bradania").resolve("family")
            }
        }
    }

    @Serializable
    private data class Marker(val edition: String, val version: String, val writtenAt: String)
}
