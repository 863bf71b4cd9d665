package com.bradania.bench.workbench

import com.bradania.bench.figures.Finding
import com.bradania.bench.figures.Refusal
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecordFile
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex

class FigureEditor(
    private val mirror: ProofMirror,
    private val interactive: Boolean,
) {

    private var doc: Doc? = null
    private var recipe: Recipe? = null
    private var right: ExportRight? = null
    /**
     * A coroutine Mutex suspends waiters instead of blocking a thread, and it is not reentrant: a
     * coroutine that already holds it and locks it again waits forever.
     */
    private val files = Mutex()

    private class DataUsed(val rowsUsed: Int, val rowsInFile: Int, val leftOut: List<LeftOutView>)

    /** One drawing: its recipe, and the styling written with it. */
    private class Doc(val recipe: FigureFile, val own: String)

    /** One exported file, as the artifact list shows it: what it is, where it went, and whether it was added or replaced. */
    data class Written(val file: String, val path: Path, val isNew: Boolean)

    /**
     * Sealed, so a when over an export result must cover all four outcomes. Done and Failed are
     * plain classes and compare by identity, while the other two are data classes and compare by
     * value.
     */
    sealed interface Exported {
        data class AsksFirst(val why: Message) : Exported
        class Done(val files: List<Written>, val right: ExportRight, val notes: List<Note>) : Exported
        data class NeedsPro(val right: ExportRight.NeedsPro) : Exported
        class Failed(val why: Message, val notes: List<Note>) : Exported
    }

    /** One drawing's content. */
    private class Drawn(
        val file: FigureFile,
        val picture: Picture?,
        val analysis: List<Message>?,
        val findings: List<Finding>,
        val refusals: List<Pair<String, Refusal>>,
        val style: FigureStyle?,
        val data: DataUsed?,
    )

    /**
     * Sealed, so a when over a link result must handle both Done and Refused.
     */
    sealed interface Linked {
        class Done(val record: RecordFile) : Linked
        data class Refused(val why: Message) : Linked
    }

    private class Library(
        val figures: List<FigureChoice>,
        /** File names that could not be read, and why. */
        val problems: Map<String, Message>,
        val written: List<String>,
        val outside: List<String>,
    )

    private class Picture(val recipe: Recipe, val scene: Scene, val legend: String)

    private class Step(val doc: Doc, val label: String)

}
