package com.bradania.bench.desktop

import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.state.BenchApp

/** Starts the account, then the app with the folder the platform was asked to open. */
suspend fun Account.startApp(
    app: BenchApp,
    platform: DesktopPlatform,
) {
    // The account starts first and finishes before the app starts with the asked folder.
    start()
    app.start(platform.askedFolder)
}
