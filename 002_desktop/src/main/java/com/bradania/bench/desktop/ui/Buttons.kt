/*
 * Buttons and tinted icons built on one shared pattern. Each button remembers its own
 * MutableInteractionSource, reads hover state from it (MainButton also reads pressed state), and
 * passes the same source to both ring and clickable. The fill colour chosen from that state is the
 * only feedback on hover, since clickable gets a null indication. SignButton draws a Sign inside
 * its box, and every colour comes from look at composition time.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One of [BenchIcons], tinted. The icons are stroked in black, so the tint gives them their
 * colour.
 */
@Composable
fun Sign(icon: ImageVector, tint: Color = look.ink2, modifier: Modifier = Modifier) {
    // The null content description leaves the image silent for screen readers; SignButton puts its
    // label on the surrounding Box instead. ColorFilter.tint recolours every stroke to tint and
    // keeps the icon's alpha.
    Image(icon, null, modifier, colorFilter = ColorFilter.tint(tint))
}

/**
 * A square icon button; [label] is what screen readers say for it.
 */
@Composable
fun SignButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp,
    tint: Color = look.ink2,
    onClick: () -> Unit,
) {
    // Remembered so the source survives recomposition; otherwise the hover state would reset each
    // time the button redraws.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // clip comes before background so the hover fill takes ControlShape's rounded corners rather
    // than a square.
    Box(
        modifier.ring(source)
            .size(size)
            .clip(ControlShape)
            .background(if (hovered) look.hover else Color.Transparent)
            .clickable(source, null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Sign(icon, tint)
    }
}

/**
 * The one filled button of a screen, in the accent colour.
 */
@Composable
fun MainButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 44.dp,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    val c = look
    // Disabled is checked first, so a disabled button stays c.field even while hovered or pressed;
    // pressing only darkens an enabled one.
    val fill = when {
        !enabled -> c.field
        hovered || pressed -> c.accentPressed
        else -> c.accent
    }
    // enabled goes to clickable as well, so a disabled button neither clicks nor takes focus.
    // Because defaultMinSize comes before padding, the 44.dp minimum includes the 8.dp vertical
    // padding.
    Box(
        modifier.ring(source)
            .clip(ControlShape)
            .background(fill)
            .clickable(source, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = height)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // On a disabled button the text turns ink2, which still reads against the c.field fill.
        Say(text, style = type.button, color = if (enabled) c.onAccent else c.ink2, center = true)
    }
}

/**
 * A secondary button: outlined on the surface. [description] replaces the text for screen
 * readers when the text alone says too little.
 */
@Composable
fun QuietButton(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
    description: String? = null,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val c = look
    // Without a description, screen readers read the button's text; with one, the description is
    // added to the Box's semantics.
    Box(
        modifier.ring(source)
            .clip(ControlShape)
            .background(if (hovered) c.hover else c.surface)
            .border(1.dp, c.field, ControlShape)
            .clickable(source, null, role = Role.Button, onClick = onClick)
            .let { if (description != null) it.semantics { contentDescription = description } else it }
            .defaultMinSize(minHeight = height)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Say(text, style = type.button, color = c.ink, center = true)
    }
}

/**
 * A small button inside an [Ask]: outlined in the ask's own line colour.
 */
@Composable
fun AskButton(text: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val c = look
    // AskButton takes no modifier and has a smaller 34.dp minimum. Its border uses askLine, the
    // same colour an Ask that is not a warning uses for its own outline.
    Box(
        Modifier.ring(source)
            .clip(ControlShape)
            .background(if (hovered) c.hover else c.surface)
            .border(1.dp, c.askLine, ControlShape)
            .clickable(source, null, role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 34.dp)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Say(text, style = type.buttonSmall, color = c.ink, center = true)
    }
}
