package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.DeskPage
import com.bradania.bench.desktop.state.RecordDesk

/** Locks the desk; if that fails, shows the writing page. */
internal suspend fun lockOrShowWriting(desk: RecordDesk) {
    // The writing page appears only when lock returns false.
    if (!desk.lock()) desk.show(DeskPage.Writing)
}
