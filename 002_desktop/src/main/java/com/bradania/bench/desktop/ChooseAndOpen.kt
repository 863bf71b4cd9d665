package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.BenchApp

/** Lets the user choose a study and opens it. */
suspend fun chooseAndOpen(app: BenchApp) {
    // Choosing and opening both live in the app, and a failure reaches the caller.
    app.chooseAndOpen()
}
