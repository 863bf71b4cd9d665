package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import com.bradania.bench.figures.Finding
import com.bradania.bench.records.RecordException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name
import kotlinx.coroutines.withContext

// Replacing a data file in the app.

class DataReplacement(
    private val desk: Workbench,
    val file: String,
    private val seen: String,
    private val bytes: ByteArray,
) {
    sealed interface Look {
        class At(val replacement: DataReplacement) : Look
        data class Refused(val why: Message) : Look
    }

    /**
     * Both lists stay empty until look() runs; replace() redraws only what they hold. of() always
     * calls look() before handing the replacement out.
     */
    var users: List<DataUser> = emptyList()
        private set
    var panels: List<String> = emptyList()
        private set

    /** The picked file is the same as the one already there. */
    fun isSame(): Boolean = seen == sha256(bytes)

    /** Asks, before anything is written, which figures need those columns. */
    internal fun look(): DataReplacement {
        // On duplicate names, associateBy keeps the last figure.
        val figures = desk.folder.figures().associateBy { it.name }
        val uses =
            com.bradania.bench.data.DataImport(desk.folder).usedBy(file)
        users = uses.map { u ->
            val recipe = figures[u.figure]?.recipe
            // A figure with no recipe, or one missing from the folder, is still listed as a user
            // but with no problems.
            val problems = if (recipe == null) emptyList()
                else try {
                    // Resolved against the new bytes, so this never reads the
                    // copy the figure is drawn from.
                    com.bradania.bench.data.Resolver
                        .resolve(recipe, bytes)
                        .problems.map { CoreMessages.of(Finding.of(u.figure, recipe, it)) }
                } catch (e: DataException) {
                    // If the new bytes cannot be read at all, every user gets this same single
                    // problem.
                    listOf(message(
                        "unreadable.${e.reason.id}", "name" to file))
                }
            DataUser(u.figure, recipe?.title, problems)
        }
        val names = users.map { it.figure }.toSet()
        // Panels draw finished drawings, so the file is not theirs.
        panels = figures.values.filter { f ->
            f.recipe?.let { it.kind == com.bradania.bench.records.FigureKind.Panels &&
                it.panels.any { p -> p.figure in names } } ?: false
        }.map { it.name }
        return this
    }

    /**
     * Replaces the file and redraws everything that uses it. Returns which
     * stayed as they are and why.
     */
    suspend fun replace(): Replaced = withContext(desk.scope.coroutineContext) {
        val all = users.map { it.figure } + panels
        val open = desk.openEditors().filter { it.name in all }
        // Their own saves first, so nothing typed is lost in the swap.
        for (e in open) e.save()?.let { return@withContext Replaced.Failed(it) }
        try {
            com.bradania.bench.data.DataImport(desk.folder)
                .replace(file, seen, bytes)
            val reports = all.map { name -> desk.withEngine {
                // Panels take no data of their own; they come last, after the
                // figures under them.
                if (name !in panels) acceptData(name)
                render(name)
            } }
            // Whatever is open shows the fresh files, not what was read.
            for (e in open) e.lookAtFiles()
            val drawn = reports.filter { it.drawn }.map { it.figure }
            // Only Error findings explain why a figure was not drawn; lesser findings are dropped
            // here.
            val waiting = reports.filter { !it.drawn }.associate { r -> r.figure to Notes.of(
                r.figure, null,
                r.findings.filter { it.severity == Finding.Level.Error },
                emptyList(), null) }
            Replaced.Done(drawn, waiting)
        } catch (e: DataException) {
            Replaced.Failed(message("replace.failed.${e.reason.id}",
                "file" to file))
        } catch (e: RecordException) {
            Replaced.Failed(message("edit.refused.${e.reason.id}",
                "detail" to e.detail))
        } catch (e: java.io.IOException) {
            Replaced.Failed(message("replace.failed.cannot_write",
                "file" to file))
        }
    }

    sealed interface Replaced {
        class Done(val drawn: List<String>, val waiting: Map<String, List<Note>>) : Replaced
        data class Failed(val why: Message) : Replaced
    }

    companion object {
        /**
         * Lowercase hex of the digest, 64 characters for any input, including an empty one.
         */
        fun sha256(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

        /** Opens a replacement for a file under `data/`, or says why not. */
        fun of(desk: Workbench, file: String, name: String, bytes: ByteArray): Look {
            // A file can only be replaced by one of the same kind.
            if (com.bradania.bench.records.DataFileKind.of(name) !=
                com.bradania.bench.records.DataFileKind.of(file)) {
                return Look.Refused(message("replace.other_kind",
                    "file" to file, "name" to name))
            }
            return try {
                val path = desk.folder.root.resolve(file)
                // Checked after the kind test, so a wrong kind is refused before the disk is
                // touched.
                if (!file.startsWith("data/") ||
                    !Files.isRegularFile(path))
                    return Look.Refused(message("replace.not_in_data", "file" to file))
                // The pick is checked against the file as read, so a save
                // made while the picker was open is caught, not written over.
                val seen = sha256(Files.readAllBytes(path))
                Look.At(DataReplacement(desk, file, seen, bytes).look())
            } catch (e: DataException) {
                Look.Refused(message("replace.failed.${e.reason.id}",
                    "file" to file))
            } catch (e: java.io.IOException) {
                // A failure reading the current file is reported under that file's own name.
                Look.Refused(message("unreadable.cannot_read", "name" to file))
            }
        }
    }
}

/** Reads [source] and looks at it as replacement data for [file], in the workbench's scope. */
suspend fun Workbench.replacing(file: String, source: Path): DataReplacement.Look =
    withContext(scope.coroutineContext) {
        // Only an IOException becomes a refusal; other exceptions still reach the caller.
        try {
            DataReplacement.of(this@replacing, file, source.name, Files.readAllBytes(source))
        } catch (thrown: IOException) {
            // The refusal names the file by its last path element only.
            DataReplacement.Look.Refused(message("unreadable.cannot_read", "name" to source.name))
        }
    }
