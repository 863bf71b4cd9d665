package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp

// Asks the app to let the user choose another file and open it.
suspend fun chooseAndOpenProblemAgain(app: BenchApp) {
    // Same chooseAndOpen call as chooseAndOpenProblem; nothing from earlier opens is passed.
    app.chooseAndOpen()
}
