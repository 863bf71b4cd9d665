package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.GroundNotice

/** Undo the add reported by an added-ground notice. */
suspend fun undoGroundNotice(app: BenchApp, notice: GroundNotice) {
    // Only an Added notice is accepted; any other kind throws ClassCastException here.
    app.share.undo(notice as GroundNotice.Added)
}
