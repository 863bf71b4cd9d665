/*
 * Draws a pop-up menu over a caller-owned open flag: the caller keeps the flag, and onDismiss is
 * the only way the menu asks to close. While open, a focusable Popup is placed by the Below
 * position provider, relative to the Box that holds the anchor. Each time the popup opens, an
 * effect hands the first line's focus requester to MenuFirstFocus, and a preview key handler on
 * the column gets key events before the rows and works through the focus manager. MenuRow draws
 * each line and, when one is clicked, dismisses the menu before running the line.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * A pop-up menu of [lines] below its [anchor]. It takes the keyboard while [open]: the first
 * line gets focus, the arrow keys move between lines, and Escape or a click outside calls
 * [onDismiss]. Choosing a line dismisses the menu, then runs the line.
 */
@Composable
internal fun Menu(
    open: Boolean,
    onDismiss: () -> Unit,
    lines: List<MenuLine>,
    anchor: @Composable () -> Unit,
) {
    // The Box gives the Popup the anchor as its parent layout to place itself against.
    Box {
        anchor()
        // The Popup is only in the composition while open, so everything remembered inside it
        // starts fresh on each opening.
        if (open) Popup(
            popupPositionProvider = Below,
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true),
        ) {
            // A new requester is made on each opening and attached to the first line only.
            val first = remember { FocusRequester() }
            val focus = LocalFocusManager.current
            // LaunchedEffect(Unit) runs once per opening, passing its coroutine scope to what
            // MenuFirstFocus returns.
            LaunchedEffect(Unit) { MenuFirstFocus(first)(this) }
            val c = look
            // The menu is 200dp to 420dp wide and scrolls when its lines run past the room. The
            // key handler sits on the column, so it sees key events before the focused row does.
            Column(
                Modifier.widthIn(min = 200.dp, max = 420.dp)
                    .clip(ControlShape)
                    .background(c.surface)
                    .border(1.dp, c.line, ControlShape)
                    .onPreviewKeyEvent(MenuArrowKeys(focus))
                    .verticalScroll(rememberScrollState())
                    .padding(4.dp),
            ) {
                // Only index 0 gets the focus requester; an empty list draws no rows.
                lines.forEachIndexed { i, line ->
                    MenuRow(line, if (i == 0) Modifier.focusRequester(first) else Modifier, onDismiss)
                }
            }
        }
    }
}

/**
 * One line of the menu: a check slot, its text and an optional detail. It highlights on hover or
 * keyboard focus, and only an enabled line does anything when clicked.
 */
@Composable
private fun MenuRow(line: MenuLine, modifier: Modifier, onDismiss: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Focus is tracked so a line reached with the arrow keys highlights as it would under the
    // pointer.
    val focused by source.collectIsFocusedAsState()
    val c = look
    // A disabled line never highlights, and its click is turned off.
    Row(
        modifier.fillMaxWidth()
            .clip(ControlShape)
            .background(if (line.enabled && (hovered || focused)) c.hover else Color.Transparent)
            .clickable(source, null, enabled = line.enabled, role = Role.Button) {
                // Dismissal comes before the line's action on every click.
                onDismiss()
                line.onClick()
            }
            .semantics { selected = line.isChosen }
            .heightIn(min = 36.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chosen line carries a check; the others keep its room so the texts line up.
        Box(Modifier.size(14.dp)) { if (line.isChosen) Sign(BenchIcons.Check, c.accent) }
        // With fill false, the text column takes no more width than its text needs, within the
        // room left after the check slot.
        Column(Modifier.weight(1f, fill = false)) {
            // A disabled line's text is drawn in the secondary ink.
            Say(line.text, style = type.body, color = if (line.enabled) c.ink else c.ink2)
            // The detail line is drawn only when the line has one.
            if (line.detail != null) Say(line.detail, style = type.tiny, color = c.ink2)
        }
    }
}
