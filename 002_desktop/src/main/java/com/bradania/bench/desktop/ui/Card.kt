package com.bradania.bench.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A surface with a thin line round it; its content is a column spaced by [gap].
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = 24.dp,
    gap: Dp = 12.dp,
    radius: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = if (radius == 12.dp) CardShape else RoundedCornerShape(radius)
    Column(
        modifier
            .clip(shape)
            .background(look.surface)
            .border(cardLine(), shape)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(gap),
        content = content,
    )
}

/** A 1dp divider in the line colour, across the whole width. */
@Composable
fun Rule(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(look.line))
}

/**
 * A column that scrolls vertically, with Bench's scrollbar at its end edge.
 */
@Composable
fun Scrolling(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    Box(modifier) {
        Column(Modifier.fillMaxWidth().verticalScroll(scroll), content = content)
        // Sized to the column once it is measured, so a short column keeps its own height.
        Box(Modifier.matchParentSize()) {
            VerticalScrollbar(
                rememberScrollbarAdapter(scroll),
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(vertical = 2.dp),
            )
        }
    }
}

/**
 * One clickable row of a list; the [active] row shows in the chosen colours.
 */
@Composable
fun RowFace(
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val c = look
    Row(
        modifier.ring(source)
            .fillMaxWidth()
            .clip(ControlShape)
            .background(if (active) c.inner else if (hovered) c.hover else Color.Transparent)
            .clickable(source, null, role = Role.Button, onClick = onClick)
            .semantics { selected = active }
            .heightIn(min = 36.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A disclosure row: the [label] with a chevron pointing down while [open], sideways while
 * closed. Clicking calls [onToggle]; what it shows is left to the caller.
 */
@Composable
fun Fold(label: String, open: Boolean, onToggle: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    Row(
        Modifier.ring(source, 4.dp)
            .clip(RoundedCornerShape(4.dp))
            .clickable(source, null, role = Role.Button, onClickLabel = label, onClick = onToggle)
            .heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sign(if (open) BenchIcons.Down else BenchIcons.After, look.ink2)
        Say(label, style = type.bodyStrong, color = look.ink, center = true)
    }
}
