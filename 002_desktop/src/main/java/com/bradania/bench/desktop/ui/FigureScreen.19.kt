package com.bradania.bench.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.Analysis
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.GroupRow
import com.bradania.bench.workbench.Settings

private val SWATCHES = listOf("#111111", "#0F766E", "#1D4ED8", "#C2410C", "#15803D", "#BE123C")

private fun onLabelChanged(
    work: FigureWork,
    group: GroupRow,
    shown: MutableState<String>,
    text: String,
    flag: Boolean,
) {
    // The field shows the typed text straight away, whatever the editor then records for the
    // label.
    shown.value = text
    work.did(work.editor.setLabel(group.name, text))
}

private fun groupDescription(
    t: Texts,
    group: GroupRow,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = t.ui("figure.colour", "name" to group.name)
}

private fun pickColour(
    work: FigureWork,
    group: GroupRow,
    hex: String,
    isOpen: MutableState<Boolean>,
) {
    // Any swatch click closes the picker before the colour edit is recorded.
    isOpen.value = false
    work.did(work.editor.setColour(group.name, hex))
}

@Composable
private fun testPartContent(
    s: FigureState,
    t: Texts,
    work: FigureWork,
    app: BenchApp,
    study: Study,
    readOnly: Boolean,
) {
    when (val a = s.analysis) {
        Analysis.None -> Say(t.ui("figure.noTest"), style = type.small, color = look.ink2)
        is Analysis.Chosen -> {
            Said(a.name)
            // Absent then, compared or side values are dropped; the rest keep this order.
            listOfNotNull(a.then, a.compared, a.side).forEach {
                Said(it, style = type.small)
            }
            val result = a.result
            if (result == null) Say(t.ui("figure.resultLater"), style = type.tiny, color = look.ink2)
            else SelectionContainer { testPartResult(result) }
        }
    }
    // Settings are shown only for a chosen test whose view carries no refusal.
    listOf(Settings.marks, Settings.confidence).forEach { key ->
        val view =
            s[key]?.takeUnless {
                it.refusal != null || s.analysis !is Analysis.Chosen
            } ?: return@forEach
        SettingRow(work, view, isReadOnly = readOnly)
    }
    // Only notes placed at "test" or "fit" appear here; any other place is left out.
    SettingNotes(work, s.notes.filter { note -> note.place == "test" || note.place == "fit" }) {
        openTests(app, study, work)
    }
}

private fun hexDescription(
    hex: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = hex
}

@Composable
private fun swatchButtons(
    work: FigureWork,
    group: GroupRow,
    isOpen: MutableState<Boolean>,
) {
    SWATCHES.forEach { hex ->
        val colourInteraction = remember { MutableInteractionSource() }
        val modifier = Modifier.size(28.dp).ring(colourInteraction, 14.dp).clip(controlShape)
        val modifier3 =
            modifier.clickable(
                interactionSource = colourInteraction,
                indication = null,
                role = Role.Button,
                onClick = { pickColour(work, group, hex, isOpen) },
            )
        // The hex string serves as the swatch's accessible name.
        val modifier5 = modifier3.semantics { hexDescription(hex, this) }
        Box(modifier = modifier5, contentAlignment = Alignment.Center) { Dot(colourOf(hex), 18.dp) }
    }
}
