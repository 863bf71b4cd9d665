package com.bradania.bench.workbench

import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.LegendDocument
import com.bradania.bench.records.Recipe

class FigureEditor(private val name: String) {

    private var doc: Doc? = null
    private var recipe: Recipe? = null
    private lateinit var legendBase: LegendDocument
    private var ownOutside: String? = null
    private var theirs: FigureFile? = null
    private var isGone: Boolean = false
    private val undone: ArrayDeque<Step> = ArrayDeque()
    private val redone: ArrayDeque<Step> = ArrayDeque()
    private var lastSetting: String? = null
    private val typed: HashMap<String, Typed> = HashMap()
    /**
     * Bumped per edit; a draw records the count it saw in drawnEdits.
     */
    private var edits: Long = 0L
    private var drawnEdits: Long = 0L
    private var drawn: Drawn? = null
    private var good: Picture? = null
    private var facts: DataFacts? = null
    private lateinit var library: Library
    private var isSaving: Boolean = false
    private var isExporting: Boolean = false
    private var failed: Message? = null
    private var right: ExportRight? = null

    /** Rows a draw used from the data file and the ones it left out. */
    private class DataUsed(val rowsUsed: Int, val rowsInFile: Int, val leftOut: List<LeftOutView>)

    /** The opened figure file together with the legend text written for it. */
    private class Doc(val recipe: FigureFile, val own: String)

    /** Drawn plot with the recipe it came from and its legend. */
    private class Picture(val recipe: Recipe, val scene: Scene, val legend: String)

    /** One undo or redo step: the document before the change and its label. */
    private class Step(val doc: Doc, val label: String)

/* --- The published view ----------------------------------------------- */

    /**
     * Gathers the editor's current state into one FigureState.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")    // one assembly step per published field
    private fun view(): FigureState {
        val opened = doc
        val record = opened?.recipe
        val draft = recipe
        val context = context()

        /**
         * A redraw is due while the drawn edit count lags the edit count; a figure that is not
         * open is never treated as drawing.
         */
        val fresh = doc != null && drawnEdits < edits
        val drawnLive = drawn
        val findings = if (drawnLive == null) {
            emptyList()
        } else {
            Notes.of(
                figure = name,
                recipe = draft,
                findings = drawnLive.findings,
                refusals = drawnLive.refusals,
                facts = facts,
                changed = if (drawnLive.picture == null && drawnLive.file == record) lastSetting else null,
            ).sortedBy { it.rank }
        }

        val edit = record?.let { RecipeEdit(it, draft) }
        val shown = drawnLive?.picture ?: good
        // A picture of an older test or fit is only kept while a new one is being drawn.
        val pic = shown?.takeUnless { p ->
            draft != null &&
                (p.recipe.test != draft.test || p.recipe.fit != draft.fit) &&
                !fresh
        }
        /**
         * True when the new draw produced no picture and an earlier one is shown instead, so the
         * preview marks it as rejected.
         */
        val old = pic != null && drawnLive != null && drawnLive.picture == null
        val journal = draft?.let { Journal.of(it.style.preset) }

        /**
         * Facts gathered for another kind are ignored, so groups never describe data planned for a
         * different kind.
         */
        val onData = facts?.takeIf { it.kind == draft?.kind }
        val readOnly = readOnly()
        val save = when {
            // Order matters: an outside change, a deleted file or outside legend text holds saving
            // back before any failure, save in progress or pending edit is reported.
            theirs != null || (isGone && doc != null) || ownOutside != null -> SaveState.Waiting
            failed != null -> SaveState.Failed(failed!!)
            isSaving -> SaveState.Saving
            doc != null && (hasRecipeEdits() || hasOwnText()) -> SaveState.Pending
            else -> SaveState.Saved
        }
        val outside = outsideView()
        val settings = if (context == null || edit == null) {
            emptyMap()
        } else {
            Settings.all.associateWith { setting -> settingView(setting, context, edit, findings) }
        }
        // Sides this data cannot draw are named so you know why they are gone.
        val offering = if (draft == null || draft.kind == FigureKind.Panels) {
            emptyList()
        } else {
            val current = factsOfNow()
            if (current == null) {
                // Without current data facts, only the draft's own kind is offered, with no
                // refusal and nothing said.
                listOf(KindOffer(draft.kind, null, emptyList()))
            } else {
                KINDS.map { offered ->
                    val plan = current.plan(offered)
                    // A refused kind says nothing about the draft.
                    KindOffer(offered, plan.refusal, if (plan.refusal == null) plan.says(draft) else emptyList())
                }
            }
        }
        val looks = Views.groups(draft, onData, typed, breaking = false)
        val breaking = Views.groups(draft, onData, typed, breaking = true)
        val analysis = Views.analysis(
            recipe = draft,
            data = factsOfNow(),
            saved = if (record?.recipe != null) drawnLive?.file?.recipe else null,
            drawn = drawnLive?.analysis,
        )
        val preview = Preview(
            scene = pic?.scene,
            widthMm = pic?.scene?.let { Settings.mm(it.widthPt) },
            heightMm = pic?.scene?.let { Settings.mm(it.heightPt) },
            journal = journal?.name,
            columnMm = if (draft?.style?.widthMm == null) draft?.style?.width else null,
            rejected = old,
            drawing = fresh,
        )
        /**
         * Unlike the preview picture, the legend is not dropped when the test or fit differ from
         * the draft.
         */
        val drawnLegend = drawnLive?.picture ?: good
        val legend = Views.legend(
            draft = draft,
            drawn = drawnLegend?.let { RichText.of(it.legend) } ?: RichText.empty,
            old = old,
            base = legendBase,
            recipeOwn = opened?.own ?: legendBase.own,
            waiting = ownOutside,
        )
        val data = draft?.data?.let { reference ->
            DataView(
                file = reference.file.removePrefix("../../"),
                rowsUsed = drawnLive?.data?.rowsUsed,
                rowsInFile = drawnLive?.data?.rowsInFile,
                leftOut = drawnLive?.data?.leftOut ?: emptyList(),
                stale = drawnLive?.findings.orEmpty().any { f ->
                    f.code == "data_changed" && f.figure == name
                },
            )
        }
        val panels = if (draft?.kind != FigureKind.Panels) {
            null
        } else {
            Views.panels(draft, name, drawnLive?.style?.panelLetters, library.figures, library.problems)
        }
        val export = draft?.let { drawn ->
            Views.export(
                draft = drawn,
                journal = journal,
                chosen = Views.chosen(drawn),
                font = drawnLive?.style?.fontFamily,
                right = right,
                wrote = library.written,
                copies = library.outside,
                working = isExporting,
            )
        }
        return FigureState(
            name,
            draft?.kind,
            draft?.title,
            draft?.isDraft ?: false,
            draft?.record?.removePrefix("../../"),
            readOnly,
            save,
            outside,
            settings,
            offering,
            looks,
            breaking,
            analysis,
            preview,
            legend,
            data,
            panels,
            export,
            findings,
            undone.lastOrNull()?.label,
            redone.lastOrNull()?.label,
            doc != null && drawnLive == null,
        )
    }

    private companion object {
        /** Kinds offered for a draft; every kind but panels. */
        val KINDS = FigureKind.entries - FigureKind.Panels
    }
}
