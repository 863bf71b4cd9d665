package com.bradania.bench.desktop.state

/** Waits for the next nudge on the study's channel. */
internal suspend fun Study.awaitNudge() {
    // Suspends until a nudge arrives. The received value itself is discarded.
    nudges.receive()
}
