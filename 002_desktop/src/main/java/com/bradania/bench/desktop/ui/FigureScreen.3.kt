package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Settings

/** The editable title of a figure, with its actions and its save line. */
@Composable
fun FigureHeader(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    work: FigureWork,
    s: FigureState,
    back: (@Composable () -> Unit)? = null,
    actions: Boolean = true,
) {
    val t = words
    // The start padding is reduced by BARE, and each child adds BARE back, so the title text lines
    // up at 32.dp while the field's own area reaches into the margin.
    Column(
        Modifier.padding(start = 32.dp - BARE, top = 20.dp, end = 32.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // the way back, when one is given
        if (back != null) {
            Box(Modifier.padding(horizontal = BARE), contentAlignment = Alignment.TopStart) { back() }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A figure with no title shows an empty field.
            val title = s.title ?: ""
            // our own view of the title, answering as we type
            var revision by remember(work) { mutableStateOf(0) }
            // The local text and revision are reset whenever a different figure's work is shown.
            var shown by remember(work) { mutableStateOf(title) }
            // Comparing plain forms means a change elsewhere that differs only in formatting does
            // not replace the text being typed.
            LaunchedEffect(title) {
                // adopt a title changed elsewhere, unless the pending undo is the title's own
                if (plain(title) != plain(shown) && s.undo != Settings.title.id) {
                    shown = title
                    // The new revision tells the field to take the replaced text.
                    revision++
                }
            }
            TextBox(
                FieldView(shown, revision),
                t.ui("figure.title"), { text, final -> onTextChange(work, { shown }, { shown = it }, text, final) },
                // the field takes the row's spare width
                Modifier.weight(1f).semantics { markTitle() },
                type.title,
                s.name, active = true, singleLine = true,
                readOnly = s.readOnly == null,
                padding = PaddingValues(horizontal = BARE, vertical = 4.dp),
            )
            if (actions) {
                Wrap(Modifier.padding(top = 4.dp)) {
                    actionButtons(app, study, folder, work, s, t)
                }
            }
        }
        // BARE aligns the save line with the title text.
        SaveLine(work, s, Modifier.padding(horizontal = BARE))
    }
}
