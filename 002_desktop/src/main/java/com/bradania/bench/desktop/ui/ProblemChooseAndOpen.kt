package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp

// Asks the app to let the user choose a file and open it.
suspend fun chooseAndOpenProblem(app: BenchApp) {
    // Suspends until chooseAndOpen returns, so call it only from a coroutine.
    app.chooseAndOpen()
}
