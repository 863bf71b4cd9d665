package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study

/** Opens the figure in its Export view. */
suspend fun openExportFigure(study: Study, figure: FigureWork) {
    // Only the name is passed, so the study looks the figure up itself.
    study.openFigure(figure.name, FigureView.Export)
}
