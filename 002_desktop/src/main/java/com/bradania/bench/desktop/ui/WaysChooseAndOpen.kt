package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp

// Asks the app to let the user choose a file and open it.
suspend fun chooseAndOpenWay(app: BenchApp) {
    // Makes the same chooseAndOpen call as the problem screen's open actions.
    app.chooseAndOpen()
}
