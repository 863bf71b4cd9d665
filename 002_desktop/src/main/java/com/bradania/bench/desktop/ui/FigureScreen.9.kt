package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.workbench.GroupRow

@Composable
private fun Groups(work: FigureWork, rows: List<GroupRow>, isReadOnly: Boolean) {
    val t = words
    for ((i, group) in rows.withIndex()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ColourDot(work, group, isReadOnly)
            // When the label changes from outside the field, the shown text follows it and the
            // revision is bumped so the field takes the new text.
            var rev by remember(work, group.name) { mutableStateOf(0) }
            // Keyed on the group name, so each group keeps its own text and revision.
            var shown by remember(work, group.name) { mutableStateOf(group.label) }
            // Text the user typed comes back as the same label it already shows, so the revision
            // stays put and the field is not re-seeded mid-typing.
            LaunchedEffect(group.label) {
                if (group.label != shown) {
                    shown = group.label
                    rev = rev + 1
                }
            }
            TextBox(
                FieldView(shown, rev),
                t.ui("figure.groupName", "name" to group.name),
                { text, flag ->
                    shown = text
                    work.onGroupTextChanged(group, text, flag)
                },
                Modifier.weight(1f),
                type.small,
                group.name,
                editable = !isReadOnly,
                fill = true,
                padding = PaddingValues(horizontal = 10.dp, vertical = 7.dp),
            )
            if (!isReadOnly && rows.size > 1) {
                SignButton(
                    BenchIcons.up, t.ui("figure.earlier", "name" to group.name),
                    size = 28.dp, colour = if (i == 0) look.choice else look.ink2,
                ) { if (i > 0) work.did(work.editor.moveGroup(group.name, i - 1)) }
                SignButton(
                    BenchIcons.down, t.ui("figure.later", "name" to group.name),
                    size = 28.dp, colour = if (i == rows.lastIndex) look.choice else look.ink2,
                ) { if (i < rows.lastIndex) work.did(work.editor.moveGroup(group.name, i + 1)) }
            }
        }
        // Rows without a colour problem show no message.
        val problem = group.typedColour ?: continue
        Ask(null, plain(t.say(problem.problem)), muted = true)
    }
}
