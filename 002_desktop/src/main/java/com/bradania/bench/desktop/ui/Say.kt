package com.bradania.bench.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Plain text in Bench's type: spelled for the current language, cut with an ellipsis after
 * [maxLines]. With [center], the line height is trimmed so one line sits centred beside an icon.
 * A null [modifier] is the same as none.
 */
@Composable
fun Say(
    text: String,
    modifier: Modifier? = Modifier,
    style: TextStyle = type.body,
    color: Color = look.ink,
    maxLines: Int = Int.MAX_VALUE,
    center: Boolean = false,
) {
    val shown = if (center) style.copy(lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)) else style
    BasicText(
        type.spelled(text),
        modifier ?: Modifier,
        style = shown.copy(color = color),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * A heading: [Say] marked as a heading for screen readers. By default a small strong caption in
 * the second ink.
 */
@Composable
fun Heading(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = type.smallStrong,
    color: Color = look.ink2,
) {
    Say(text, modifier.semantics { heading() }, style, color)
}

/**
 * A text button in the accent colour, underlined while hovered.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = type.body,
    maxLines: Int = Int.MAX_VALUE,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    BasicText(
        type.spelled(text),
        modifier.ring(source, 4.dp)
            .clickable(source, null, role = Role.Button, onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand),
        style = style.copy(color = look.accent, textDecoration = if (hovered) TextDecoration.Underline else null),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}
