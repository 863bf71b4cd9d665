package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.LegendView
import com.bradania.bench.workbench.Settings

/**
 * The language setting change is recorded through work.did, like other editor changes.
 */
private fun changeLanguage(work: FigureWork, to: String) = work.did(work.editor.set(Settings.language, to))

/** Marks the preview as an image described by the figure's name. */
private fun SemanticsPropertyReceiver.previewSemantics(t: Texts, name: String) {
    contentDescription = t.figureName(plain(name))
    role = Role.Image
}

@Composable
private fun offerButton(legend: LegendView, readOnly: Boolean, t: Texts, app: BenchApp, work: FigureWork) {
    // The rewrite button shows only when a legend is offered and the screen is editable.
    if (legend.offered != null && !readOnly) {
        val label = t.ui("figure.rewrite")
        // Remembered per app and work, so recomposition passes AskButton the same callback until
        // either of them changes.
        val rewrite = remember(app, work) { { app.act { legendRewriteAction(work) } } }
        AskButton(label, rewrite)
    }
}

@Composable
private fun legendText(legend: LegendView) {
    RichTextView(legend.text)
}

@Composable
private fun ColumnScope.ownTextField(
    t: Texts,
    shown: MutableState<String>,
    work: FigureWork,
    readOnly: Boolean,
    tick: MutableState<Int>,
) {
    // Each edit first updates the shown text, then records setOwnText through work.did. The second
    // callback argument is ignored.
    TextBox(
        value = FieldView(legendShown(shown), legendRevision(tick)),
        label = t.ui("figure.own"),
        onValueChange = remember(shown, work) { { text: String, _: Boolean -> setLegendShown(shown, text); work.did(work.editor.setOwnText(text)) } },
        modifier = Modifier.fillMaxWidth(),
        textStyle = type.body,
        minLines = 2,
        editable = !readOnly,
    )
}

@Composable
private fun keepButtons(t: Texts, work: FigureWork) {
    // keepOwnText(true) keeps the user's own text, and keepOwnText(false) takes the other text.
    AskButton(t.ui("figure.keepMine"), remember(work) { { work.editor.keepOwnText(true) } })
    AskButton(t.ui("figure.takeTheirs"), remember(work) { { work.editor.keepOwnText(false) } })
}
