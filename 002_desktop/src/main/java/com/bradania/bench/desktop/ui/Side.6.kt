package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Found
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.desktop.texts.Texts
import java.time.LocalDate

/** Scrolling body of the side panel: the search hint, then the record and figure lists with their headers. */
@Composable
private fun ColumnScope.Body(found: Found, t: Texts, query: State<String>, app: BenchApp, study: Study, open: DeskView?, view: StudyView, today: LocalDate, page: Page, pictures: State<Map<String, Any?>>) {
    Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // When a search finds nothing in either list, one message with the trimmed query replaces
        // both sections.
        if (query.value.isNotBlank() && found.records.isEmpty() && found.figures.isEmpty()) {
            Say(t.sideNothing(query.value.trim()), Modifier.padding(horizontal = 10.dp), style = type.small, color = look.ink2)
        } else {
            // While searching, a section is only shown when it has hits.
            if (found.records.isNotEmpty() || query.value.isBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The add action is hidden when the view is newer.
                    Head(t.sideRecords, if (view.isNewer) null else t.sideNewRecord, onAdd = { app.act(newRecordAction(study)) })
                    // An open record with no file has no entry in the list, so it gets its own
                    // active row, which is hidden while searching.
                    if (open != null && open.file == null && query.value.isBlank()) {
                        RowFace(active = true, onClick = {}) { openRecordBody(open, t) }
                    }
                    // The empty-list hint is left out while an open record is already shown above.
                    if (found.records.isEmpty() && open == null) Say(t.sideNoRecords, Modifier.padding(horizontal = 10.dp), style = type.small, color = look.ink2)
                    for ((item, hit) in found.records) {
                        val isOpen = open?.file == item.file
                        RowFace(active = isOpen, onClick = { app.act(recordAction(study, item)) }) { recordRow(item, today, hit) }
                    }
                }
            }
            if (found.figures.isNotEmpty() || query.value.isBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Head(t.sideFigures, if (view.isNewer) null else t.sideNewFigure, onAdd = { app.act(newFigureAction(study)) })
                    for ((item, hit) in found.figures) {
                        // Keyed on name and version, so the picture loads again when a figure
                        // changes, and the load is cancelled when its row leaves.
                        LaunchedEffect(item.name, item.version) { figurePicture(study, item) }
                        // A figure row is active only while a figure page with the same name is
                        // shown.
                        val active = (page as? Page.Figure)?.work?.name == item.name
                        RowFace(active = active, onClick = { app.act(figureAction(study, item)) }) { figureRow(item, hit, pictures) }
                    }
                }
            }
        }
    }
}
