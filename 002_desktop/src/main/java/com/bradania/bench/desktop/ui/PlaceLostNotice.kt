package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.GroundNotice
import com.bradania.bench.desktop.state.ReaderShare

/** Place grounds that missed their destination into the chosen destination. */
suspend fun placeLostNotice(app: BenchApp, notice: GroundNotice.Lost, destination: ReaderShare.Destination) {
    // The whole notice goes to the share together with the destination picked for it.
    app.share.place(notice, destination)
}
