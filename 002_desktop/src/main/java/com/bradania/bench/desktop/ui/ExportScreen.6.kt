package com.bradania.bench.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.FigureWidth
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.OutputView
import com.bradania.bench.workbench.PanelsView
import com.bradania.bench.workbench.Settings

@Composable
private fun ColumnScope.PanelsCardContent(
    panels: PanelsView,
    isReadOnly: Boolean,
    t: Texts,
    s: FigureState,
    work: FigureWork,
    app: BenchApp,
    study: Study,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the heading all spare width, pushing the column setting to the row's
        // end, capped at 160.dp.
        Heading(
            t.ui("export.panels"),
            Modifier.weight(1f),
            type.reading.copy(fontWeight = FontWeight.SemiBold),
            look.ink,
        )

        // The column count is only offered when the setting isn't refused.
        val columns = s[Settings.panelColumns]?.takeIf { it.refusal == null }
        if (columns != null) {
            SettingRow(
                work,
                columns,
                Modifier.widthIn(max = 160.dp),
                label = t.ui("export.columns"),
                blocked = isReadOnly,
            )
        }
    }

    // The index is the row's current position and is what movePanel and removePanel act on, so
    // rows must be iterated in panels.rows order.
    for ((index, row) in panels.rows.withIndex()) {
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, look.field, controlShape)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Say(row.letter, null, type.bodyStrong)
            Column(Modifier.weight(1f)) {
                Link(row.figure, style = type.body, onClick = { app.act { openPanel(study, row) } })
                // The title is cut to one line so long titles don't grow the row.
                row.title?.let { Marked(it, style = type.tiny, color = look.ink2, maxLines = 1) }
                row.problem?.let { Said(it, style = type.tiny, color = look.ink) }
            }
            // Reorder and remove controls are only shown when the figure can be edited.
            if (!isReadOnly) {
                SignButton(
                    BenchIcons.up,
                    t.ui("export.earlier", "name" to row.figure),
                    size = 28.dp,
                    iconColor = if (index == 0) look.choice else look.ink2,
                ) { if (index > 0) work.did(work.editor.movePanel(index, index - 1)) }
                SignButton(
                    BenchIcons.down,
                    t.ui("export.later", "name" to row.figure),
                    size = 28.dp,
                    iconColor = if (index == panels.rows.lastIndex) look.choice else look.ink2,
                ) {
                    // Same guard for the last row: movePanel never receives an index past
                    // lastIndex.
                    if (index < panels.rows.lastIndex) {
                        work.did(work.editor.movePanel(index, index + 1))
                    }
                }
                SignButton(
                    BenchIcons.close,
                    t.ui("export.removePanel", "name" to row.figure),
                    size = 28.dp,
                    iconColor = look.ink2,
                ) { work.did(work.editor.removePanel(index)) }
            }
        }
    }

    if (!isReadOnly) {
        // Remembered per composition, so the menu starts closed and is closed again on dismiss
        // without touching the figure.
        var isOpen by remember { mutableStateOf(false) }
        // Menu of figures that can be added as panels; a refusal explains why one is unavailable.
        Menu(
            expanded = isOpen,
            onDismiss = { isOpen = false },
            items =
                panels.addable.map {
                    MenuLine(
                        label = it.value.name,
                        detail = it.refusal?.let { plain(t.say(it)) } ?: it.value.title?.let(::plain),
                        enabled = it.isOffered,
                        onClick = { work.did(work.editor.addPanel(it.value.name)) },
                    )
                },
        ) { PanelsMenuBody(t, { isOpen = it }) }
    }

    // The note is shown in read-only mode too.
    Say(t.ui("export.panelsNote"), null, type.small, look.ink2)
}

private fun finishingWidthPicked(work: FigureWork, width: FigureWidth) {
    work.did(work.editor.set(Settings.width, width))
}

private fun finishingOutputToggled(work: FigureWork, output: OutputView, on: Boolean) {
    work.did(work.editor.setOutput(output.output, on))
}
