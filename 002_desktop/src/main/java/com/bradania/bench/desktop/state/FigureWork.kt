package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchTelemetry
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureKind
import com.bradania.bench.workbench.Answer
import com.bradania.bench.workbench.Candidate
import com.bradania.bench.workbench.EditResult
import com.bradania.bench.workbench.ExportRight
import com.bradania.bench.workbench.FigureEditor
import com.bradania.bench.workbench.Settings
import com.bradania.bench.workbench.TestChoice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * One figure being worked on: its editor, the open test questions and the news of the
 * last act.
 */
class FigureWork(
    /** The editor behind this figure. */
    val editor: FigureEditor,
    private val study: Study,
) {
    /** The open test questions. Null while none are out. */
    private val questions = MutableStateFlow<TestChoice?>(null)
    val choice: StateFlow<TestChoice?> = questions

    private val said = MutableStateFlow<FigureNews?>(null)
    val news: StateFlow<FigureNews?> = said

    /** The editor's name. */
    val name: String get() = editor.name

    /** Clears the current news. */
    fun forget() {
        said.value = null
    }

    /**
     * Turns the given edit result into news; true when the edit was done.
     */
    fun did(result: EditResult): Boolean {
        // A done edit with an empty `also` list yields null, so any earlier news is cleared rather
        // than kept.
        val news = when (result) {
            is EditResult.Refused -> FigureNews.Refused(result.why)
            is EditResult.Done -> result.also.ifEmpty { null }?.let { FigureNews.Also(it) }
        }
        this.said.value = news
        return result is EditResult.Done
    }

    /** Opens the test questions the editor offers. */
    fun startQuestions() {
        this.questions.value = editor.testChoice()
    }

    /** Applies the answers to the open questions, if any are out. */
    fun answer(answer: Answer) {
        // With no questions out the value stays null and the answers are dropped.
        this.questions.update { it?.with(answer.answers) }
    }

    /** Chooses the candidate test and signals it when taken. */
    fun choose(candidate: Candidate): Boolean {
        val chosen = did(editor.choose(candidate))
        if (chosen) study.signals.testChosen(BenchTelemetry.testOf(candidate.test, candidate.fit), candidate.kind)
        return chosen
    }

    /** Builds the figure with no test and signals it when taken. */
    fun noTest(): Boolean {
        val chosen = did(editor.noTest())
        if (chosen) study.signals.testChosen(BenchTelemetry.testOf(null, null), this.editor.state.value.kind)
        return chosen
    }

    /** Links the figure to a record; on success reports it and refreshes the study. */
    suspend fun linkTo(record: String, title: String): Boolean = when (val linked = editor.linkTo(record)) {
        is FigureEditor.Linked.Done -> {
            this.said.value = FigureNews.Linked(linked.record.file, title)
            // The first flag is true when the linked record has a locked prediction.
            study.signals.resultLinked(linked.record.predictionLocked != null, true)
            study.refresh()
            true
        }
        is FigureEditor.Linked.Refused -> {
            this.said.value = FigureNews.Refused(linked.why)
            false
        }
    }

    /** Exports the figure, reports the outcome as news and refreshes the study. */
    suspend fun export(pathsMayShow: Boolean = false) {
        // Read before exporting because the export may change the right, so the signal reports the
        // right that held going in; the returned right is used only when none was set.
        val was = this.editor.state.value.export?.right
        this.said.value = when (val done = editor.export(pathsMayShow)) {
            is FigureEditor.Exported.Done -> {
                val made = done.files.map { it.file }
                FigureNews.Exported(made, done.right, done.notes.map { it.message }).also {
                    counted(done, was)
                }
            }
            is FigureEditor.Exported.NeedsPro -> {
                study.signals.proShown(); FigureNews.NeedsPro
            }
            is FigureEditor.Exported.AsksFirst -> FigureNews.AsksFirst(done.why)
            is FigureEditor.Exported.Failed -> FigureNews.Refused(done.why)
        }
        // Runs after every outcome, including refusals and failures.
        study.refresh()
    }

    /** Brings the data in and, when that was done, exports. */
    suspend fun bringDataInAndExport() {
        // When bringing the data in is refused, its refusal stays as the news and nothing is
        // exported.
        if (!did(editor.bringDataIn())) return
        export()
    }

    /** Closes the editor. */
    suspend fun close() {
        editor.close()
    }

    /** Signals which formats were exported, under which right, and whether code, data
     *  or a preset were involved. */
    private fun counted(done: FigureEditor.Exported.Done, was: ExportRight?) {
        val kinds = done.files.map {
            // Cut at the last slash first so a dot in a folder name is not taken as an extension:
            // "out/fig.v2/plot" gives "", "out/a.PNG" gives "png".
            val tail = it.file.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            // Only the extension is kept, never the file name.
            tail
        }.toSet()
        // Anything other than Pro or FreeAgain, including no right at all, is counted as "free".
        val right = when (was ?: done.right) {
            is ExportRight.Pro -> "pro"
            is ExportRight.FreeAgain -> "freeAgain"
            else -> "free"
        }
        study.signals.exported(
            right = right,
            formats = ExportFormat.entries.filterTo(HashSet()) { f ->
                f.id in kinds || f == ExportFormat.Tiff && "tif" in kinds
            },
            scripts = "r" in kinds || "py" in kinds,
            sourceData = "xlsx" in kinds,
            journal = this.editor.state.value.get(Settings.preset)?.value != null,
            panels = this.isPanels(),
        )
    }

    /** True when the figure is a panels figure. */
    fun isPanels(): Boolean = editor.state.value.kind == FigureKind.Panels
}
