package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.ResearchFolder
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class FigureEditor(
    private val desk: Workbench,
    val name: String,
    private val scope: CoroutineScope,
) {
    private val lock = Any()
    private var recipe: Recipe? = null
    private val files = Mutex()
    /**
     * Conflated, so repeated draw requests collapse into one pending request, and trySend never
     * waits.
     */
    private val drawRequests = Channel<Unit>(Channel.CONFLATED)

    /**
     * The files this figure depends on, each with its last-modified time and
     * size ((-1, -1) when they cannot be read): its own data file, the recipe
     * of every other figure its panels borrow from, and those figures' data files.
     */
    private fun sources(recipe: Recipe): Map<Path, Pair<Long, Long>> {
        val folder = desk.folder.root.resolve("figures")
        val borrowed = recipe.panels.map { it.figure }.distinct()
            .filter { it != name && RecipeWriter.isName(it) }
        val paths = listOfNotNull(sourcesData(folder, name, recipe)) +
            borrowed.map { folder.resolve(it).resolve("recipe.yaml") } +
            borrowed.mapNotNull { other ->
                // A borrowed figure that cannot be read only drops out of the list.
                runCatching { sourcesData(folder, other, desk.folder.figure(other)?.recipe) }.getOrNull()
            }
        // Identical paths collapse into one key.
        return paths.associateWith(::stamp)
    }

    private fun stamp(path: Path): Pair<Long, Long> =
        try {
            Files.getLastModifiedTime(path).toMillis() to Files.size(path)
        } catch (e: IOException) {
            -1L to -1L
        }

    /**
     * Fixes the figure to the data currently in its files. A panels figure lets
     * the engine accept the data and then looks at the files again; any other
     * figure records the SHA-256 of its data file in the recipe.
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun takeData(): EditResult = withContext(scope.coroutineContext) {
        // The recipe is copied under the lock and used from that copy. A missing recipe is refused
        // before anything is touched.
        val now = synchronized(lock) { recipe } ?: return@withContext EditResult.Refused(
            message("edit.refused.recipe_broken"),
        )
        try {
            if (now.kind == FigureKind.Panels) {
                desk.withEngine { acceptData(name) }
                // Looked at again only after the engine has accepted the data, so the recorded
                // file state includes its changes.
                lookAtFiles()
                // Ask for the figure to be drawn again.
                drawRequests.trySend(Unit)
                EditResult.Done()
            } else {
                val source = ResearchFolder.fileAt(
                    desk.folder.root.resolve("figures").resolve(name),
                    now.data!!.file,
                ) ?: return@withContext EditResult.Refused(message("edit.refused.no_data_file"))
                val sha256 = MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(source)).toHexString()
                edit("data.sha256") { set(arrayOf("data", "sha256"), sha256) }
            }
        } catch (err: RecordException) {
            EditResult.Refused(message("edit.refused.${err.reason.id}", "detail" to err.detail))
        } catch (e: IOException) {
            // A data file that cannot be read is refused the same way as one that is missing.
            EditResult.Refused(message("edit.refused.no_data_file"))
        }
    }

    /**
     * Links this figure into a record. Saves first, refuses a read-only or
     * draft figure, and draws the figure under the file lock, so what is
     * linked is what was just drawn.
     */
    suspend fun linkTo(record: String): Linked = withContext(scope.coroutineContext) {
        // A failed save returns its message, and linking stops before any check or drawing.
        save()?.let { return@withContext Linked.Refused(it) }
        synchronized(lock) {
            readOnly() ?: if (recipe?.isDraft() == true) message("link.refused.draft_figure") else null
        }?.let { return@withContext Linked.Refused(it) }
        try {
            // Drawing and linking share the file lock, so no other file change can land between
            // the render and the link, and the record gets exactly what was just drawn.
            files.withLock {
                val report = desk.withEngine { render(name) }
                if (!report.drawn) return@withContext Linked.Refused(message("link.refused.cannot_be_drawn"))
                Linked.Done(
                    desk.records
                        .linkResult(desk.folder.record(record), name),
                )
            }
        } catch (err: RecordException) {
            Linked.Refused(message("link.refused.${err.reason.id}"))
        } catch (e: IOException) {
            Linked.Refused(message("link.refused.cannot_write"))
        }
    }

    private companion object
}
