package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureItem
import com.bradania.bench.desktop.state.Study

/** Asks the study's shelf for the item's figure at the item's version. */
private fun sideWantFigure(study: Study, item: FigureItem) {
    // Runs without suspending, unlike the other side actions here.
    study.shelf.want(item.name, item.version)
}
