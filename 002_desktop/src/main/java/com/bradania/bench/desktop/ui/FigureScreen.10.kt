package com.bradania.bench.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.workbench.GroupRow

/**
 * A group's coloured dot. Clicking it opens the colour popup below the dot, unless the view is
 * read-only or the group has no colour.
 */
@Composable
private fun ColourDot(work: FigureWork, group: GroupRow, isReadOnly: Boolean) {
    val t = words
    var isOpen by remember { mutableStateOf(false) }

    // Shared with ring and the clickable, so the ring reacts to the same press, hover and focus
    // events; with indication set to null, that ring is the only visual feedback.
    val interactions = remember { MutableInteractionSource() }
    // The outer Box holds both the dot and the popup, so the popup is positioned against the dot's
    // bounds.
    Box {
        // While disabled, onClick never runs, so isOpen stays false for read-only views and
        // colourless groups.
        Box(
            modifier =
                Modifier
                    .size(28.dp)
                    .ring(interactions, cornerRadius = 14.dp)
                    .clip(ControlShape)
                    .clickable(
                        interactionSource = interactions,
                        indication = null,
                        role = Role.Button,
                        enabled = !isReadOnly && group.colour != null,
                        onClick = remember { { isOpen = true } },
                    ).semantics(
                        properties =
                            remember(t, group) {
                                { semantics: SemanticsPropertyReceiver -> describeColourDot(t, group, semantics) }
                            },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Dot(colourOf(group.colour))
        }
        if (isOpen) {
            // Focusable, so a click outside dismisses it.
            Popup(
                popupPositionProvider = Below,
                onDismissRequest = remember { { isOpen = false } },
                properties = PopupProperties(focusable = true),
            ) {
                // onClose lets the popup close itself, with the same effect as a click outside.
                ColourDotPopup(group, t, work, onClose = { isOpen = false })
            }
        }
    }
}
