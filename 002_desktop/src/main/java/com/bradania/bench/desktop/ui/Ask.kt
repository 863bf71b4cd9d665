package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A callout that asks for attention: an optional [title] and [body] on the ask colour, with the
 * [action] buttons wrapped below. [warn] draws it in the accent line, [quiet] without a fill,
 * [compact] with less padding.
 */
@Composable
fun Ask(
    title: String?,
    body: String?,
    modifier: Modifier = Modifier,
    warn: Boolean = false,
    quiet: Boolean = false,
    compact: Boolean = false,
    action: (@Composable () -> Unit)? = null,
) {
    val c = look
    Column(
        modifier
            .fillMaxWidth()
            .clip(ControlShape)
            .background(if (quiet) Color.Transparent else c.ask)
            .border(1.dp, if (warn) c.accent else c.askLine, ControlShape)
            // A warning is read out as soon as it appears.
            .semantics { if (warn) liveRegion = LiveRegionMode.Polite }
            .padding(if (compact) 10.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 8.dp),
    ) {
        if (title != null) Say(title, style = type.bodyStrong, color = c.ink)
        if (body != null) Say(body, style = type.small, color = if (title == null) c.ink else c.ink2)
        if (action != null) Wrap(gap = 8) { action() }
    }
}
