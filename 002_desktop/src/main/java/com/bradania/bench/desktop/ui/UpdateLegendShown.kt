package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import com.bradania.bench.workbench.FigureState

/**
 * Takes over the own legend text when it differs from the shown one, unless
 * the last undo step is the own legend edit.
 */
fun updateLegendShown(
    own: String,
    s: FigureState,
    shown: MutableState<String>,
    revision: MutableState<Int>,
) {
    // Whitespace-only differences are ignored. After an own legend edit, the shown text is left as
    // typed.
    if (own.trim() != shown.value.trim() && s.undo != "legend.own") {
        shown.value = own
        // Bumped only on a takeover, so each replacement gets a new revision.
        revision.value = revision.value + 1
    }
}
