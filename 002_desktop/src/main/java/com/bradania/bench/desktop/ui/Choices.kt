/*
 * Lays out a list of choices as radio buttons in a FlowRow that wraps them onto further lines when
 * they run out of room. The FlowRow is marked as a selectable group and named by the title, and
 * each choice becomes a box with the radio-button role that calls onSelect with its own choice. A
 * choice counts as chosen when it equals the chosen argument, so a null chosen leaves every button
 * unchosen, and equal entries in the list would all show as chosen.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A group of radio choices drawn as buttons side by side, wrapping when they run out of room;
 * the [chosen] one shows in the chosen colours. [title] names the group for screen readers.
 */
@Composable
fun <T> Choices(
    choices: List<T>,
    chosen: T?,
    label: (T) -> String,
    title: String,
    rowHeight: Dp = 40.dp,
    minWidth: Dp = 104.dp,
    onSelect: (T) -> Unit,
) {
    // The 6dp spacing applies both between buttons on a line and between wrapped lines.
    FlowRow(
        Modifier.selectableGroup().semantics { contentDescription = title },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (choice in choices) {
            // The interaction source is remembered per position in the loop, so each button keeps
            // its own hover tracking across recompositions while the list keeps its order.
            val source = remember { MutableInteractionSource() }
            val hovered by source.collectIsHoveredAsState()
            val isChosen = choice == chosen
            // The theme colours are read once here and shared by the background, border and text
            // below.
            val c = look
            // The chosen button is filled and bordered in the chosen colour; others show the hover
            // colour under the pointer and the plain surface otherwise.
            Box(
                Modifier.ring(source)
                    .clip(ControlShape)
                    .background(if (isChosen) c.chosen else if (hovered) c.hover else c.surface)
                    .border(1.dp, if (isChosen) c.chosen else c.field, ControlShape)
                    .selectable(isChosen, source, null, role = Role.RadioButton) { onSelect(choice) }
                    .defaultMinSize(minWidth = minWidth, minHeight = rowHeight)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label colour follows the same chosen test as the fill, so the text stays
                // readable on either background.
                Say(label(choice), style = type.button, color = if (isChosen) c.onChosen else c.ink, center = true)
            }
        }
    }
}
