package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordDesk

/** Unlinks the record named [name]. */
suspend fun unlinkRecord(desk: RecordDesk, name: String) {
    // Delegates entirely to the desk; this function checks nothing about the name.
    desk.unlink(name)
}
