package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.FigureState

/** Mindestbreite, ab der Sektion und Abschluss-Panel nebeneinander stehen. */
private val ExportWideMinWidth = 860.dp

@Composable
private fun BoxWithConstraintsScope.ExportScreenBoxContent(
    isPanels: Boolean,
    app: BenchApp,
    study: Study,
    work: FigureWork,
    s: FigureState,
) {
    // One lambda serves both layouts, so only the modifier differs between the wide and narrow
    // branches.
    val left: @Composable (Modifier) -> Unit = { m -> ExportScreenSection(isPanels, app, study, work, s, m) }
    // From 860dp the section and Finishing sit side by side, below that they stack at full width.
    if (maxWidth >= ExportWideMinWidth) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 3 to 1.5 nominally give the section two thirds of the width left after the
            // 24dp gap.
            left(Modifier.weight(3f))
            Finishing(app, study, work, s, Modifier.weight(1.5f).widthIn(min = 320.dp))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            left(Modifier.fillMaxWidth())
            Finishing(app, study, work, s, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun PanelsCardAddButton(t: Texts, isOpen: MutableState<Boolean>) {
    val s = t.ui("export.addFigure")
    // Built once without keys, so this click handler keeps the isOpen passed on first composition.
    val onClick = remember { { isOpen.value = true } }
    QuietButton(s, Modifier, 40.dp, onClick = onClick)
}
