package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import com.bradania.bench.data.DataImport
import com.bradania.bench.figures.OutputFile
import com.bradania.bench.figures.RenderReport
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.ResearchFolder
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * The editor of one figure on the bench: its recipe, its settings and its data.
 */
class FigureEditor(
    internal val desk: Workbench,
    private val scope: CoroutineScope,
) {

    /** Guards [recipe]. */
    private val lock = Any()

    /** The live recipe; [lock] guards it. */
    private var recipe: Recipe? = null

    /** The kept typed strings, under the setting's id. */
    private val typed = HashMap<String, Typed>()

    /** What the last render drew. */
    private var drawn: Drawn? = null

    /**
     * The data's facts, with the kind they were measured for: a mismatched
     * kind never reaches the setting context.
     */
    private var facts: DataFacts? = null

    /**
     * Make sure the data is inside the figure. Whatever the recipe points
     * to outside the folder is copied in, under a free name when the
     * file's own is taken, and the recipe is redirected to it through
     * [edit]. Nothing points outside: [EditResult.Done]. A panels figure
     * asks its children instead, then reads the library again.
     */
    suspend fun bringDataIn(): EditResult = withContext(scope.coroutineContext) {
        // The recipe is read once under the lock, and this snapshot decides every step below, even
        // if the recipe changes meanwhile.
        val now = synchronized(lock) { recipe }
            ?: return@withContext EditResult.Refused(
                message("edit.refused.recipe_broken"),
            )
        val outside = dataOutside(now)
        // Each child brings its own data in and is saved; a child that was
        // not open before is closed again. The first refusal stops it.
        if (now.kind == FigureKind.Panels) {
            for (child in outside.keys) {
                val wasOpen = desk.openEditors().any { it.name == child }
                val editor = desk.open(child)
                // A refusal skips the save. Any other result saves the child, and the save's own
                // reason, if any, becomes the refusal.
                val raw = (editor.bringDataIn() as? EditResult.Refused)?.why
                    ?: editor.save()
                // The child is closed before a refusal returns, so a child this call opened never
                // stays open.
                if (!wasOpen) editor.close()
                if (raw != null) return@withContext EditResult.Refused(raw)
            }
            // The children changed their own files, so the files are looked at again and the
            // library read again before reporting done.
            lookAtFiles()
            readLibrary(now)
            return@withContext EditResult.Done()
        }
        // Apart from panels, only the entry under this figure's own name counts.
        val pointer = outside[name] ?: return@withContext EditResult.Done()
        val folder = desk.folder.root.resolve("figures").resolve(name)
        val source = ResearchFolder.fileAt(folder, pointer)
            ?: return@withContext EditResult.Refused(
                message("edit.refused.no_data_file"),
            )
        return@withContext try {
            val importer = DataImport(desk.folder)
            val copy = Files.readAllBytes(source)
            // The copy keeps the file's own name when it is free, and gets
            // a free one otherwise.
            val wanted = DataImport.nameFor(source.fileName.toString())
            // Only AlreadyExists is retried, under a free name. Any other reason, or a failure of
            // the second add, reaches the outer catch.
            val imported = try {
                importer.add(wanted, copy)
            } catch (taken: DataException) {
                if (taken.reason != DataException.Reason.AlreadyExists) throw taken
                importer.add(importer.freeName(wanted), copy)
            }
            edit("data.file") {
                set(arrayOf("data", "file"), imported.fromFigure)
            }
        } catch (clash: DataException) {
            // The message key follows the reason's id, so each reason has its own text.
            EditResult.Refused(
                message(
                    "replace.failed.${clash.reason.id}",
                    "file" to source.fileName.toString(),
                ),
            )
        } catch (failed: IOException) {
            // A file that cannot be read is reported like one that is not there.
            EditResult.Refused(
                message("edit.refused.no_data_file"),
            )
        }
    }

    /**
     * The outputs a render leaves for the author: nothing when the report
     * did not draw, otherwise its files less those under `.bradania/` and
     * the preview and legend.
     */
    private fun finishing(report: RenderReport): List<OutputFile> =
        if (!report.drawn) emptyList()
        else report.files.filter {
            // The base name is compared, so "a/legend.md" and a bare "legend.md" are both dropped,
            // since substringAfterLast returns the whole string when there is no '/'.
            val own = it.file.startsWith(".bradania/")
                || it.file.substringAfterLast('/') in setOf("preview.png", "legend.md")
            !own
        }

    /**
     * Save, then leave the desk and cancel the scope. Once the scope is
     * cancelled, closing again does nothing.
     */
    suspend fun close() {
        // A cancelled job marks a closed editor, which makes a second close a no-op.
        if (scope.coroutineContext.job.isCancelled) return
        save()
        desk.closed(this)
        // Cancelling comes last so the save is not cut short.
        scope.cancel()
    }

    /** The setting context at this moment; null until the recipe parses. */
    private fun context(): SettingContext? {
        val now = recipe ?: return null
        return SettingContext(
            recipe = now,
            data = facts.takeIf { it != null && it.kind == now.kind },
            style = drawn?.style,
            languages = desk.engine.legendLanguages,
        )
    }

    /** The choices a setting shows in this context. */
    private fun <T : Any> offers(setting: Setting<T>, context: SettingContext): List<Offer<T>> =
        setting.choices(context)

    /**
     * What the panel shows for one setting, in this context: the value in
     * effect, whether the recipe owns it, the refusal or the idle fact, the
     * offers, a kept typed string and the setting's own notes.
     *
     * The value in effect is the recipe's when it writes one, and the
     * setting's automatic value otherwise.
     */
    private fun <T : Any> settingView(
        setting: Setting<T>,
        context: SettingContext,
        edit: RecipeEdit,
        notes: List<Note>,
    ): SettingView<T> {
        val value = setting.refuse(context)
        // A value the recipe writes wins; the automatic one only fills a gap.
        val shown = setting.read(context.recipe) ?: setting.automatic(context)
        val owned = edit.isOwn(setting.path(context.recipe))
        return SettingView(
            setting = setting,
            value = shown,
            owns = owned,
            refusal = value,
            idle = if (value == null) setting.idle(context) else null,
            offers = offers(setting, context),
            typed = typed[setting.id],
            // The notes placed at this setting, in order.
            notes = notes.filter { it.place == setting.id }
                .sortedBy { it.order },
        )
    }

}
