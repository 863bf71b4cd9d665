package com.bradania.bench.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether the keyboard is being used; outside a [KeyboardWatch] it counts as in use. */
internal val LocalKeyboardInUse: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Watches the keyboard and the mouse for [content]: a key press marks the keyboard in use, a
 * mouse press clears it again, so [ring] shows only for keyboard users.
 */
@Composable
fun KeyboardWatch(content: @Composable () -> Unit) {
    val inUse = remember { mutableStateOf(false) }
    Box(
        Modifier.onPreviewKeyEvent(remember(inUse) { KeyDownWatcher(inUse) })
            .pointerInput(inUse, remember(inUse) { KeyboardWatchPointerHandler(inUse) }),
    ) {
        CompositionLocalProvider(LocalKeyboardInUse provides inUse.value, content = content)
    }
}

/**
 * A focus ring in the accent colour, drawn while the element that shares [source] has focus and
 * the keyboard is in use. [radius] follows the element's own corners.
 */
@Composable
fun Modifier.ring(source: MutableInteractionSource, radius: Dp = 8.dp): Modifier {
    val focused by source.collectIsFocusedAsState()
    return if (focused && LocalKeyboardInUse.current) border(2.dp, look.accent, RoundedCornerShape(radius)) else this
}
