package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the legend's copied flag two seconds after it was set. */
suspend fun resetLegendCopied(copied: MutableState<Boolean>) {
    if (copied.value) {
        // If cancelled during this wait, the flag stays true.
        delay(2_000)
        copied.value = false
    }
}
