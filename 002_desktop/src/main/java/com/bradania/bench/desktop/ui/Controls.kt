/*
 * Shared Compose desktop controls: a pop-up pick list, a labelled checkbox row, a colour dot and a
 * titled field group. Colours come from `look` and text styles from `type` on every call. Pick and
 * Tick each keep one `MutableInteractionSource` and pass it both to `ring` and to their click or
 * toggle modifier, so both read the same interactions. Each control holds no chosen value of its
 * own and reports picks and toggles back through its callback.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A pop-up pick list: the control shows the [chosen] value and opens a [Menu]
 * of the [lines] when clicked.
 *
 * A line with a [PickLine.refusal] shows that reason in place of its detail
 * and cannot be picked.
 */
@Composable
public fun <T> Pick(
    name: String,
    chosen: String,
    lines: List<PickLine<T>>,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    height: Dp = 38.dp,
    onPick: (T) -> Unit,
) {
    // Set true by a click on the row and false by the dismiss callback handed to Menu, so the
    // menu's visibility lives only here.
    var open by remember { mutableStateOf(false) }
    // Remembered so hover state survives recomposition; `clickable` below records its hover
    // interactions here, and `hovered` is read from them.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val colors = look

    // Rebuilt on each recomposition. A refusal takes the detail's place and disables the line, so
    // a line with refusal "Busy" shows "Busy" and can never call `onPick` with its value.
    val rows = lines.map {
        MenuLine(it.text, it.refusal ?: it.detail, enabled = it.refusal == null) { onPick(it.value) }
    }

    // The row is the menu's content, and the menu opens only while `open` is true.
    Menu(open, { open = false }, rows) {
        // The hover colour applies only while enabled, so a disabled pick never looks hoverable.
        Row(
            modifier = modifier.ring(source)
                .clip(ControlShape)
                .background(if (hovered && isEnabled) colors.hover else colors.surface)
                .border(1.dp, colors.field, ControlShape)
                .clickable(interactionSource = source, indication = null, enabled = isEnabled, role = Role.DropdownList) {
                    // Not reachable while disabled, because `clickable` is given `enabled =
                    // isEnabled`.
                    open = true
                }
                .semantics {
                    // Accessibility tools read the field name as the label and the current choice
                    // as its state.
                    contentDescription = name
                    stateDescription = chosen
                }
                .defaultMinSize(minHeight = height)
                .padding(start = 12.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `fill = false` lets a long choice shrink and wrap to two lines without pushing the
            // arrow off the row.
            Say(
                chosen, Modifier.weight(1f, fill = false),
                style = type.body,
                color = if (isEnabled) colors.ink else colors.ink2,
                maxLines = 2, center = true,
            )
            Sign(BenchIcons.Down, colors.ink2)
        }
    }
}

/**
 * A checkbox with its label beside it; the whole row toggles.
 */
@Composable
public fun Tick(
    text: String,
    isOn: Boolean,
    modifier: Modifier = Modifier,
    isEnabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val colors = look
    // `toggleable` passes `!isOn` to `onChange`, so the box changes only when the caller feeds the
    // new value back in as `isOn`.
    Row(
        modifier = modifier.ring(source, 4.dp)
            .clip(RoundedCornerShape(4.dp))
            .toggleable(value = isOn, interactionSource = source, indication = null,
                enabled = isEnabled, role = Role.Checkbox, onValueChange = onChange)
            .heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Filled and edged with the accent when on. When off, the same box gets the surface fill
        // and a choice-coloured edge.
        Box(
            Modifier.size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(if (isOn) colors.accent else colors.surface)
                .border(1.5.dp, if (isOn) colors.accent else colors.choice, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only when on, so an off box stays empty.
            if (isOn) Sign(BenchIcons.Check, colors.onAccent)
        }
        // Greyed with `ink2` when disabled, the same way Pick greys its text.
        Say(text, style = type.body, color = if (isEnabled) colors.ink else colors.ink2, center = true)
    }
}

/**
 * A round dot in the given colour; with no colour, an empty ringed well.
 */
@Composable
public fun Dot(colour: Color?, size: Dp = 14.dp, modifier: Modifier = Modifier) {
    // `RoundedCornerShape(50)` rounds by half the size, which makes the dot a circle. A null
    // colour gives a transparent fill with a 1 dp choice-coloured ring.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(50))
            .background(colour ?: Color.Transparent)
            .border(1.dp, if (colour == null) look.choice else Color.Transparent, RoundedCornerShape(50)),
    )
}

/**
 * One titled group of fields. Every group but the first is set off from the
 * one above by a rule. The [action] sits at the far end of the title row.
 */
@Composable
public fun Part(
    title: String?,
    isFirst: Boolean = false,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The rule comes before the title, so it separates this group from the one above.
        if (!isFirst) Rule(Modifier.padding(bottom = 6.dp))
        // The title row is left out only when both the title and the action are null.
        if (title != null || action != null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // `fill = false` lets a long title shrink, which keeps the action visible at the
                // far end.
                if (title != null) Heading(title, Modifier.weight(1f, fill = false), style = type.bodyStrong, color = look.ink)
                action?.invoke()
            }
        }
        content()
    }
}

/**
 * Marks the element as disabled in its semantics when [isDisabled] is set.
 */
public fun Modifier.disabledIf(isDisabled: Boolean): Modifier = if (isDisabled) semantics { disabled() } else this
