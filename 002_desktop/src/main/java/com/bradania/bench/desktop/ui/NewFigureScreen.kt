/*
 * Shows the screen for starting a figure from pasted text or a chosen file, optionally for a
 * record in the current folder. Pasted text is kept in local remembered state. The read button
 * passes it to study.paste, and the choose button opens a file dialog at the study folder's root
 * and passes any picked file to study.importFile. Both actions run through app.act, and any notice
 * the study posts appears above the card.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView

/**
 * Paste-or-import — one big paste area, plus a quiet "choose a file" path.
 */
@Composable
fun NewFigureScreen(app: BenchApp, study: Study, folder: StudyView, page: Page.NewFigure) {
    val t = words
    val notice by study.notice.collectAsState()
    // Kept across recompositions by remember, and starts empty each time the screen enters
    // composition.
    var pasted by remember { mutableStateOf("") }

    Column(
        Modifier.padding(32.dp).widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Heading(t.ui("new.title"), style = type.title, color = look.ink)
        Say(t.ui("new.body"), color = look.ink2)

        // The record's title shows only when folder.records holds an entry with that file; an
        // unmatched or null record shows nothing.
        page.record?.let { forRecord ->
            folder.records.find { it.file == forRecord }?.let {
                Say(t.ui("new.forRecord", "title" to it.title), style = type.small, color = look.ink2)
            }
        }

        // An empty folder still titled by its directory name counts as just made.
        if (folder.records.isEmpty() && folder.figures.isEmpty() && folder.title == folder.path.fileName?.toString()) {
            Say(t.ui("new.folderMade", "name" to folder.title), style = type.small, color = look.ink2)
        }

        notice?.let { Ask(null, plain(t.say(it))) }

        Card(Modifier.fillMaxWidth(), radius = 12.dp, padding = 24.dp) {
            Labeled(t.ui("new.pasteLabel"), note = t.ui("new.pasteHint")) {
                TextBox(
                    FieldView(pasted),
                    t.ui("new.pasteLabel"),
                    { text, _ -> pasted = text },
                    Modifier.fillMaxWidth(),
                    style = type.small,
                    minLines = 8,
                )
            }
            Wrap(gap = 12) {
                // Stays disabled while pasted is empty or only whitespace.
                MainButton(t.ui("new.read"), enabled = pasted.isNotBlank()) {
                    app.act { study.paste(pasted, page.record) }
                }
                QuietButton(t.ui("new.choose"), height = 44.dp) {
                    app.act {
                        // A null result from chooseFile skips the import entirely.
                        app.platform.chooseFile(t.ui("new.dialog"), study.folder.root)
                            ?.let { study.importFile(it, page.record) }
                    }
                }
            }
            Say(t.ui("new.drop"), style = type.small, color = look.ink2)
        }

    }
}
