@file:JvmName("FigureScreenKt")

package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Message
import com.bradania.bench.workbench.SaveState
import com.bradania.bench.workbench.Settings

/** The save status, followed by undo and redo buttons naming the step they act on. */
@Composable
private fun SaveLine(work: FigureWork, s: FigureState, modifier: Modifier) {
    val texts = words
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        val line = when (val saving = s.saving) {
            SaveState.Saved -> texts.ui("figure.saved")
            // A queued save and one in progress show the same text.
            SaveState.Pending, SaveState.Saving -> texts.ui("figure.saving")
            is SaveState.Failed -> plain(texts.say(saving.why))
            SaveState.Waiting -> plain(texts.say(Message("save.waiting")))
        }
        // A failed save is drawn in look.ink, while every other state uses look.ink2, so a failure
        // stands out from routine status.
        Say(line, style = type.tiny, color = if (s.saving is SaveState.Failed) look.ink else look.ink2)
        // The button is left out entirely, not disabled, when there is no undo step.
        s.undo?.let { SignButton(BenchIcons.undo, texts.ui("figure.undoNamed", "what" to texts.undoName(it)), size = 28.dp, color = look.ink2) { work.editor.undo() } }
        // Redo labels are named through undoName too, so both buttons word a step the same way.
        s.redo?.let { SignButton(BenchIcons.redo, texts.ui("figure.redoNamed", "what" to texts.undoName(it)), size = 28.dp, color = look.ink2) { work.editor.redo() } }
    }
}

/** The readable name of an undo step: the setting's name when the label is a setting id,
 *  otherwise the "undo." word for the longest dotted prefix of the label that has one,
 *  otherwise the label itself. */
fun Texts.undoName(label: String): String =
    Settings.all.firstOrNull { it.id == label }?.let { settingName(this, it) }
        ?: label.split('.').indices.reversed()
            .map { (0..it).joinToString(".") { i -> label.split('.')[i] } }
            .firstOrNull { hasWord("undo.$it") }?.let { word("undo.$it") }
        ?: label
