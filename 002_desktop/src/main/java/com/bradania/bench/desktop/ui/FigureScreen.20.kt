package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.GroupRow
import com.bradania.bench.workbench.SettingView

@Composable
private fun ColourDotColumn(
    group: GroupRow,
    t: Texts,
    work: FigureWork,
    isOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.background(look.surface, controlShape).border(1.dp, look.choice, controlShape).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Wrap(gap = 6) { ColourDotHeader(work, group, isOpen) }
        // The reset link appears only while the group has its own colour.
        if (group.isOwnColour) {
            Link(text = t.ui("figure.reset")) { resetColour(work, group, isOpen) }
        }
    }
}

private fun resetColour(
    work: FigureWork,
    group: GroupRow,
    isOpen: MutableState<Boolean>,
) {
    setColourMenuOpen(isOpen, false)
    // Passing null as the colour clears the group's own colour.
    work.did(work.editor.setColour(group.name, null))
}

@Composable
private fun MoreContent(
    t: Texts,
    withNotes: Boolean,
    isOpen: MutableState<Boolean>,
    views: List<SettingView>,
    work: FigureWork,
    isReadOnly: Boolean,
) {
    val label = t.ui("figure.more")
    // With notes present the fold is forced open; clicking still flips the stored flag, which only
    // shows once there are no notes.
    val open = isMoreOpen(isOpen) || withNotes
    Fold(label, open) { setMoreOpen(isOpen, !isMoreOpen(isOpen)) }
    if (!isMoreOpen(isOpen) && !withNotes) {
        return
    }
    // Settings without a refusal are listed first; refused ones sit behind their own fold below
    // them.
    for (view in views.filter { view -> view.refusal == null }) {
        SettingRow(work, view, isReadOnly = isReadOnly)
    }
    val refused = views.filter { view -> view.refusal != null }
    if (refused.isNotEmpty()) {
        // Keyed on work, so the refused list collapses again whenever a different FigureWork is
        // passed in.
        val showsRefused = remember(work) { mutableStateOf(false) }
        val label = t.ui("figure.notForThis")
        val open = isShowsRefused(showsRefused)
        Fold(label, open) { setShowsRefused(showsRefused, !isShowsRefused(showsRefused)) }
        if (isShowsRefused(showsRefused)) {
            for (view in refused) {
                SettingRow(work, view)
            }
        }
    }
}
