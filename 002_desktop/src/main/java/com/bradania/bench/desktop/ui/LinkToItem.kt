package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.RecordItem

/** Links the figure to the chosen record by its file and title. */
suspend fun linkToItem(work: FigureWork, item: RecordItem) {
    // The link uses only the item's file and title.
    work.linkTo(item.file, item.title)
}
