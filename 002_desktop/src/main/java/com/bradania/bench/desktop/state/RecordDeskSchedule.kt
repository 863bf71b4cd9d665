package com.bradania.bench.desktop.state

import kotlinx.coroutines.delay
import kotlin.time.Duration

/** Waits the given time, then clears the saving state and settles the desk. */
private suspend fun RecordDesk.scheduleSettle(after: Duration) {
    delay(after)
    // Cleared before settle runs, so settle sees the desk as not saving.
    saving = null
    settle()
}
