package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.BenchApp

/** Shuts the app down. */
suspend fun quitApp(app: BenchApp) {
    // Shutdown work lives in the app, and any failure reaches the caller.
    app.quit()
}
