package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Note
import com.bradania.bench.workbench.Setting
import com.bradania.bench.workbench.Settings

// Settings that already have their own place on the screen and are left out of the More panel.
private val PLACED: Set<Setting<*>> = setOf(Settings.dataShape3d)

// The settings not placed elsewhere on the screen, gathered in one panel to expand, so each
// setting appears exactly once.
@Composable private fun More(work: FigureWork, s: FigureState, isReadOnly: Boolean) {
    val t = words
    // Keyed on work, so the panel closes again whenever a different FigureWork is shown.
    var isOpen by remember(work) { mutableStateOf(false) }
    // Settings with no view in the figure state are dropped, so they never reach the panel or the
    // warning check.
    val views = Settings.all.filter { it !in PLACED }.mapNotNull(s::get)
    // Flag the panel when any listed setting has an error note or a typed value.
    val withNotes = views.any { v -> v.notes.any { it.level == Note.Level.Error } || v.typed != null }
    Part(null) {
        // The warn value is true or null, never false, when nothing is flagged.
        EditPart(
            label = t.editMore, glyph = "config", subtitle = t.editMoreSub,
            ruleEnd = true, parentName = "figureWorkingBook", partName = "more",
            warn = withNotes.takeIf { it }, open = isOpen, onOpenChange = { isOpen = it },
        ) {
            views.forEach { v ->
                when {
                    // The reference-line group gets its own partition instead of the generic
                    // setting row.
                    v.def == Axis.refLines.parent -> RefLinePartition(v, isReadOnly, work.gets, work::apply)
                    // The scaling group draws nothing in this panel.
                    v.def == Axis.scaling.parent -> Unit
                    else -> Setting(v, work, isReadOnly)
                }
            }
            FigureText(work.gets, work::apply, isReadOnly)
            NoiseRulePicture(work.gets, work::apply, isReadOnly)
            Gap(6)
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionKicker(t.errorSt, accent = Asphalt, grow = true)
                SectionHelp(id = "gallery", content = t.galleryHelp, today = ::today, replay = HelpReplay("More"))
            }
            ErrorGallery()
        }
    }
}
