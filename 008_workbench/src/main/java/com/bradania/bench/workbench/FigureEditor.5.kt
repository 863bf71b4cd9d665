package com.bradania.bench.workbench

import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.LegendDocument
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecordException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class FigureEditor(
    private val desk: Workbench,
    val name: String,
    private val scope: CoroutineScope,
) {
    private val lock = Any()

    /** The document being edited: the recipe and the own legend text. */
    private class Doc(val recipe: FigureFile, val own: String)

    private var doc: Doc? = null

    /** The file the recipe was last saved to, or null when there is no recipe file. */
    private var base: FigureFile? = null

    private var recipe: Recipe? = null
    private var theirs: FigureFile? = null
    private var isGone = false
    private var isSaving = false
    private var failed: Message? = null

    /** The own legend found on disk when it conflicted with the edited one. */
    private var ownOutside: String? = null

    /** The legend document as last read or written. */
    var legendBase = LegendDocument(exists = false)
        private set

    private val files = Mutex()
    /**
     * Conflated: any number of requests made before a save starts collapse into one.
     */
    private val saveRequests = Channel<Unit>(Channel.CONFLATED)

    suspend fun refreshRight() =
        withContext(scope.coroutineContext) {
            val now = synchronized(lock) { recipe }
            readLibrary(now)
        }

    private fun hasRecipeEdits() =
        if (base != null) !doc!!.recipe.isSame(base!!) else doc != null && !isGone

    /** Leading and trailing line breaks don't count as own text. */
    private fun hasOwnText() =
        doc != null && doc!!.own.trim('\n', '\r') != legendBase.own

    /** Saves one at a time; once started, a save runs to the end even if the caller is cancelled. */
    suspend fun save(): Message? =
        withContext(scope.coroutineContext) { files.withLock { withContext(NonCancellable) { write() } } }

    /**
     * Writes the recipe and the own legend text. Returns a message when the save
     * is waiting or failed, else null.
     */
    suspend fun write(): Message? {
        val box = synchronized(lock) {
            when {
                doc == null -> return null
                theirs != null || isGone -> return message("save.waiting")
                !hasRecipeEdits() && !hasOwnText() -> {
                    // Nothing to write: just settle a stale "failed"
                    if (isSaving || failed != null) {
                        failed = null; publish()
                    }
                    return null
                }
                // Reached with edits but no recipe file to write against.
                base == null -> return message("save.waiting")
            }
            isSaving = true
            publish()
            // Snapshot of base and doc, taken under the lock. The writes below run outside it, so
            // edits made meanwhile are not part of this save.
            base!! to doc!!
        }
        val issue = try {
            val editing = !box.second.recipe.isSame(box.first)
            if (editing) {
                val written = desk.recipes.write(box.first, box.second.recipe)
                synchronized(lock) { base = written }
            }

            // A repaint follows every recipe write, and also runs while there is no
            // legend file yet.
            val drew = if (editing || !legendBase.exists) render(RenderOptions()) else null
            // Without a render failure, the own legend text is written next.
            drew ?: writeOwnText(box.second)
        } catch (e: RecordException) {
            if (e.reason == RecordException.Reason.ChangedOnDisk) {
                // A recipe changed on disk is not an error: look() is called and the save waits.
                look(); message("save.waiting")
            } else {
                message("save.failed.${e.reason.id}", "detail" to e.detail)
            }
        } catch (thrown: IOException) {
            message("save.failed.cannot_write", "detail" to "$thrown")
        }
        synchronized(lock) {
            isSaving = false
            // Only "save.failed" messages become the failed state; "save.waiting" is not a
            // failure.
            failed = issue?.takeIf { it.key.startsWith("save.failed") }
            publish()
            // Edits made during the save are still unwritten, so another save is requested. This
            // happens only after success, so a failing save does not keep retrying.
            if (issue == null && (hasRecipeEdits() || hasOwnText())) saveRequests.trySend(Unit)
        }
        return issue
    }

    /** Renders the figure and reports a failure to write it, if any. */
    private suspend fun render(options: RenderOptions): Message? {
        val report = desk.withEngine { engine -> engine.render(name, options) }
        synchronized(lock) {
            // Adopt the legend from disk while its own text is unchanged or there was none
            val now = desk.legends.read(name)
            if (now.own == legendBase.own || !legendBase.exists) legendBase = now
        }
        return report.findings.find { it.code == "cannot_write" }?.let {
            message("save.failed.cannot_write", "detail" to it.message)
        }
    }

    private fun writeOwnText(now: Doc): Message? {
        // Read outside the lock because it touches disk; the comparison below runs under the lock.
        val onDisk = desk.legends.read(name)
        synchronized(lock) {
            if (now.own.trim('\n', '\r') == legendBase.own) return null
            // The own legend on disk was changed elsewhere since it was last read.
            if (onDisk.own != legendBase.own && onDisk.own != now.own.trim('\n', '\r')) {
                ownOutside = onDisk.own
                return message("save.waiting")
            }
        }
        // Trimmed the same way hasOwnText compares, so the written text matches legendBase
        // afterwards.
        val own = now.own.trim('\n', '\r')
        // The note is added unless the recipe sets auto to false; a missing recipe, legend or auto
        // flag counts as auto.
        val auto = now.recipe.recipe?.legend?.auto != false
        val written = desk.legends.setOwn(onDisk, own, if (auto) desk.engine.legendNote() else null)
        synchronized(lock) {
            legendBase = written
        }
        return null
    }
}
