package com.bradania.bench.desktop

import com.bradania.bench.desktop.account.Account
import com.bradania.bench.desktop.state.BenchApp

/** Has the app and the account check right away whenever the window gains focus. */
fun lookNowIfFocused(
    focused: Boolean,
    app: BenchApp,
    account: Account,
) {
    // Losing focus does nothing. Each gain runs both checks, the app before the account.
    if (focused) {
        app.lookNow()
        account.lookNow()
    }
}
