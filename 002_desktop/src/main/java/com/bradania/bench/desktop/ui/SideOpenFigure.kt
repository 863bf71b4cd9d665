package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureItem
import com.bradania.bench.desktop.state.Study

/** Opens the item's figure by name in the study. */
private suspend fun sideOpenFigure(study: Study, item: FigureItem) { study.openFigure(item.name) }
