package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.RecentStudy

import java.nio.file.Path

/** Re-opens one of the recently opened studies. */
suspend fun openRecent(
    app: BenchApp,
    recent: RecentStudy,
) {
    // Path.of rebuilds the path from the stored entry, so a malformed entry throws before open
    // runs.
    app.open(Path.of(recent.path))
}
