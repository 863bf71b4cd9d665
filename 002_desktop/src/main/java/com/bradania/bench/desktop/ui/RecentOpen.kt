package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.RecentStudy
import java.nio.file.Path

// Asks the app to open one recent study by its path.
suspend fun openRecentStudy(
    app: BenchApp,
    study: RecentStudy,
) {
    // Path.of throws InvalidPathException on a malformed string, before open is ever called.
    app.open(Path.of(study.path))
}
