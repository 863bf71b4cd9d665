package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.BenchApp

/** Closes the open study. */
suspend fun closeStudy(app: BenchApp) {
    // No state is touched here. The app decides what closing involves.
    app.closeStudy()
}
