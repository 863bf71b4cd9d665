package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Full-width clickable button whose fill follows its hover and press state. */
@Composable
private fun Way(text: String, isMain: Boolean = false, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition; clickable, ring and both collected
    // states must share this one source or hover and press never reach the fill.
    val src = remember { MutableInteractionSource() }
    val hover by src.collectIsHoveredAsState()
    val press by src.collectIsPressedAsState()
    val theme = look
    val base = RoundedCornerShape(10.dp)

    // The main button takes the accent colour and darkens while hovered or pressed.
    val fill = when {
        isMain -> if (hover || press) theme.accentPressed else theme.accent
        hover -> theme.hover
        else -> theme.surface
    }

    // Indication is null, so the fill and ring are the only press feedback. Clip precedes
    // background so the fill keeps the rounded corners, and the 52dp minimum height includes the
    // padding.
    Box(
        Modifier.ring(src, radius = 10.dp).fillMaxWidth()
            .clip(base).background(fill)
            .border(1.dp, if (isMain) fill else theme.field, base)
            .clickable(src, null, role = Role.Button, onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Say(
            text, null, type.way,
            color = if (isMain) theme.onAccent else theme.ink
        )
    }
}
