/*
 * Keeps a JSON list of exported recipe strings on disk and decides whether a given recipe may be
 * exported for free. right reads the file on every call and compares the recipe's position in the
 * list with FREE_FIGURES. count appends a new recipe with a timestamp and replaces the ledger
 * through a temporary sibling file. right, count and used are synchronized on the instance, so
 * their reads and writes do not interleave on one ledger.
 */
package com.bradania.bench.workbench

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** Counts the distinct figure recipes ever exported; once FREE_FIGURES are used, new ones need Pro. */
class ExportLedger(private val file: Path) {

    @Synchronized
    fun right(recipe: String, isPro: Boolean): ExportRight {
        if (isPro) {
            return ExportRight.Pro
        }
        val counted = read()
            .figures
            .map { it.recipe }
        val at = counted.indexOf(recipe)
        return when {
            // A recipe already in the list keeps its 1-based position: at index 1 this gives
            // FreeAgain(2, 3), and at index 4 it gives FreeAgain(5, 5), so the limit never drops
            // below the position.
            at >= 0 -> ExportRight.FreeAgain(at + 1, maxOf(FREE_FIGURES, at + 1))
            // With two recipes counted, a new one gets Free(3, 3).
            counted.size < FREE_FIGURES -> ExportRight.Free(counted.size + 1, FREE_FIGURES)
            else -> ExportRight.NeedsPro(FREE_FIGURES)
        }
    }

    val used: Int
        @Synchronized
        get() = read().figures.size

    @Synchronized
    internal fun count(recipe: String, at: OffsetDateTime): Boolean {
        val before = read()
        // A recipe already in the list is reported as counted without rewriting the file.
        if (before.figures.any { it.recipe == recipe }) {
            return true
        }
        // Written to a sibling temporary file first, then moved over the ledger.
        val temporary = file.resolveSibling(".${UUID.randomUUID()}.tmp")
        try {
            Files.createDirectories(file.parent)
            // Fractional seconds are dropped, so 10:15:30.123+02:00 is stored as 10:15:30+02:00.
            val s =
                at.withNano(0)
                    .toString()
            val sequence =
                JSON.encodeToString(
                    Content.serializer(),
                    before.copy(figures = before.figures + Entry(recipe, s)),
                ) + "\n"
            // CREATE_NEW makes the write fail if a file with this name already exists.
            Files.writeString(
                temporary,
                sequence,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
            try {
                Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // This fallback replaces the ledger without an atomic move.
                Files.move(
                    temporary,
                    file,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } catch (_: IOException) {
            // On failure the ledger file is left as it was and the caller gets false.
            return false
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes a partial temporary file, and errors here are ignored.
            runCatching { Files.deleteIfExists(temporary) }
        }
        return true
    }

    private fun read(): Content =
        try {
            // A missing file, or one that fails to read or parse, is treated as an empty ledger.
            if (!Files.isRegularFile(file)) {
                Content()
            } else {
                val c =
                    JSON.decodeFromString(
                        Content.serializer(),
                        Files.readString(file),
                    )
                // Repeated recipes collapse to their first entry, so list size and positions count
                // distinct recipes.
                c.copy(figures = c.figures.distinctBy { it.recipe })
            }
        } catch (_: IOException) {
            Content()
        } catch (_: SerializationException) {
            Content()
        } catch (_: IllegalArgumentException) {
            Content()
        }

    @Serializable
    private data class Content(val version: Int = 1, val figures: List<Entry> = emptyList())

    @Serializable
    private data class Entry(val recipe: String, val at: String)

    companion object {
        const val FREE_FIGURES = 3
        const val FILE_NAME = "exports.json"

        private val JSON =
            Json {
                prettyPrint = true

                // Defaults such as version are still written to the file.
                encodeDefaults = true

                ignoreUnknownKeys = true
            }
    }
}
