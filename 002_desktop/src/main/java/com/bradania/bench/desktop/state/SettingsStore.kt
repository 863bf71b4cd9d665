package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.writeWhole
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * The desktop's own settings, kept in one file.
 *
 * One object in memory; the screen changes it through [change], the disk follows. A missing or
 * unreadable file just means we start with the defaults, no error surfaces.
 */
class SettingsStore(private val file: Path) {
    /**
     * read() runs while the object is being built, before state exists, so it must not touch
     * state.
     */
    private val state = MutableStateFlow(read())

    val settings: StateFlow<Settings> = state

    private fun read(): Settings =
        try {
            if (Files.isRegularFile(file)) JSON.decodeFromString(Settings.serializer(), Files.readString(file)) else Settings()
        } catch (cause: IOException) {
            Settings()
        } catch (cause: SerializationException) {
            Settings()
        }

    /** Applies [how]; when the settings actually changed, the whole file is written again. */
    @Synchronized
    fun change(how: (Settings) -> Settings) {
        val next = how(state.value)
        // An equal result skips the disk write entirely.
        if (next == state.value) return
        // Memory is updated first, so a failed write still leaves the new value in effect.
        state.value = next
        try {
            writeWhole(file, JSON.encodeToString(Settings.serializer(), next) + "\n")
        } catch (cause: IOException) {
            // Settings stay in memory.
        }
    }

    /** A library opened: it goes to the top of the recent list, the rest shift down. */
    fun opened(
        path: Path,
        title: String,
    ) = change { settings ->
        val here = RecentStudy(path.toString(), title)
        // Removing the same path first keeps each library listed once.
        val others = settings.recent.filter { it.path != here.path }
        // Reopening the third entry moves it to the front. A ninth distinct library drops the
        // oldest.
        settings.copy(recent = (listOf(here) + others).take(RECENT), reopen = true)
    }

    /** Drops a library from the recent list. */
    fun forget(path: String) = change { settings -> settings.copy(recent = settings.recent.filter { it.path != path }) }

    private companion object {
        /** How many libraries the recent list remembers. */
        const val RECENT = 8

        val JSON =
            Json {
                // Extra keys in the file are ignored rather than failing the load.
                ignoreUnknownKeys = true
                coerceInputValues = true
                prettyPrint = true
            }
    }
}
