package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureNews
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Message
import com.bradania.bench.workbench.Note
import com.bradania.bench.workbench.OutsideChange

/**
 * Header actions: the link button, followed by the quieter export button (figure.export).
 */
@Composable private fun ExportButton(
    app: BenchApp, study: Study, folder: StudyView, work: FigureWork, s: FigureState, t: Texts,
) {
    LinkButton(app, study, folder, work, s)
    QuietButton(t.ui("figure.export"), height = 40.dp, onClick = { app.act { study.export(work) } })
}

/** The button that opens the link dialog. */
@Composable private fun LinkOpenButton(t: Texts, isOpen: MutableState<Boolean>) {
    // This button only sets the flag to true and never clears it.
    MainButton(t.ui("figure.link"), height = 40.dp, onClick = { isOpen.value = true })
}

@Composable private fun ConfirmDraftButton(t: Texts, work: FigureWork) {
    // The editor's result goes through work.did, unlike keepMine and takeTheirs, which are called
    // directly.
    AskButton(t.ui("figure.confirmDraft")) { work.did(work.editor.confirmDraft()) }
}

@Composable private fun OutsideChangeButtons(outside: OutsideChange, t: Texts, work: FigureWork) {
    // Keeping one's own version is only offered when nothing prevents it.
    if (outside.cannotKeepMine == null) {
        AskButton(t.ui("figure.keepMine")) { work.editor.keepMine() }
    }
    // Taking their version is always offered, whatever cannotKeepMine holds.
    AskButton(t.ui("figure.takeTheirs")) { work.editor.takeTheirs() }
}

private fun plainMessage(t: Texts, it: Message): CharSequence = t.say(it).plain()

@Composable private fun OpenRecordButton(t: Texts, app: BenchApp, study: Study, n: FigureNews) {
    AskButton(t.ui("figure.openRecord")) { app.act { study.openRecord(n) } }
}

@Composable private fun ColumnScope.PreviewCard(s: FigureState, work: FigureWork, app: BenchApp, study: Study) {
    // Falls back to the name when the figure has no title.
    PreviewSheet(s.preview, s.title ?: s.name, 560.dp)
    val placed = placedNotes(s)
    // Notes that are not placed on the preview; the errors among them are listed one by one.
    val left = s.notes.filter { it !in placed }
    // Each error gets its own SettingNotes block holding a one-item list. Leftover notes of other
    // levels are not shown in this card. For example, leftovers of [warning, error A, error B]
    // give two blocks, and the warning is dropped here.
    for (note in left.filter { it.level == Note.Level.Error }) {
        SettingNotes(work, listOf(note)) { openTests(app, study, work) }
    }
}

@Composable private fun ColumnScope.OtherNotesCard(
    t: Texts, work: FigureWork, others: List<Note>, app: BenchApp, study: Study,
) {
    Heading(t.ui("figure.notes"), style = type.bodyStrong, color = look.ink)
    SettingNotes(work, others) { openTests(app, study, work) }
}
