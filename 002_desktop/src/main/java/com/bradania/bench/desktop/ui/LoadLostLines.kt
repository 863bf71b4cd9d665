package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.ReaderShare

/** Load the destinations for grounds that missed theirs and open the list when there are any. */
suspend fun loadLostLines(
    app: BenchApp,
    lines: MutableState<List<ReaderShare.Destination>>,
    isOpen: MutableState<Boolean>,
) {
    val destinations = app.share.destinations()
    // The lines are set first so the open check reads the fresh list.
    lines.value = destinations
    // An empty result leaves the list closed.
    isOpen.value = lines.value.isNotEmpty()
}
