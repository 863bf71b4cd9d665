package com.bradania.bench.desktop.state

/**
 * Suspends until the next nudge arrives on the share's channel. The nudge carries no payload.
 */
internal suspend fun ReaderShare.awaitNudge() {
    // Each call takes one nudge off the channel, so concurrent waiters split them.
    nudges.receive()
}
