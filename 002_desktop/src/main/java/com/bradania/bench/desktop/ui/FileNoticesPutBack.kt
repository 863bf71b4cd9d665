/*
 * Wraps one desk so its putBack call can be passed around as a suspending callback.
 */
package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordDesk

/**
 * Calls [RecordDesk.putBack] on the desk.
 */
internal class FileNoticesPutBack(private val desk: RecordDesk) : suspend () -> Unit {
    override suspend fun invoke() {
        desk.putBack()
    }
}
