package com.bradania.bench.desktop.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import com.bradania.bench.desktop.state.PhotoState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Copies each [PhotoState] from the flow into the Compose state it wraps.
 */
internal class PhotoStateCollector(
    private val scope: ProduceStateScope<PhotoState<ImageBitmap>>,
) : FlowCollector<PhotoState<ImageBitmap>> {
    override suspend fun emit(value: PhotoState<ImageBitmap>) {
        // Each emission replaces the previous value; only the latest state is kept, not a history.
        scope.value = value
    }
}
