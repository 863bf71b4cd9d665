package com.bradania.bench.desktop.ui

import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Note
import com.bradania.bench.workbench.Settings

/** Distinct notes to render on the figure: every note shown by a setting
 * that has a view in [s], plus the figure's own notes placed at "test",
 * "fit" or a "data." place other than "data.n_is" (the latter only when
 * the figure has data). */
private fun placedNotes(s: FigureState): Set<Note> =
    Settings.all.mapNotNull { s[it] }.flatMap { it.notes }.toSet() +
        s.notes.filter {
            // A note with a null place falls to the else branch and is dropped; adding to the set
            // drops notes a setting already shows.
            when (it.place) {
                "test", "fit" -> true
                else -> it.place?.startsWith("data.") == true &&
                    it.place != "data.n_is" && s.data != null
            }
        }
