package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork

/** Exports the finished [work]. */
internal suspend fun exportFinishedWork(work: FigureWork) {
    // Calls export with no argument, unlike the export(true) call elsewhere.
    work.export()
}
