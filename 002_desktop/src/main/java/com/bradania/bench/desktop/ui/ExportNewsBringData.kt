package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork

/** Brings the data in for [work] and exports it. */
internal suspend fun bringDataInAndExport(work: FigureWork) {
    // Only delegates. Fetching and exporting both happen inside bringDataInAndExport.
    work.bringDataInAndExport()
}
