package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp

// Asks the app to run its figure-first action.
suspend fun figureFirstWay(app: BenchApp) {
    // Takes no arguments, so the action depends only on the app's own state.
    app.figureFirst()
}
