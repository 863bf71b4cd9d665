package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork

/** Exports [work], passing `true` to [FigureWork.export]. */
internal suspend fun exportAsItIs(work: FigureWork) {
    // Only export runs here, with true. No separate data step is called.
    work.export(true)
}
