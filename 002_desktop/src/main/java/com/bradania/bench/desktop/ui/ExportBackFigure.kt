package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study

/** Goes back from the export screen to the work's figure in [study]. */
internal suspend fun openBackFigure(study: Study, work: FigureWork) {
    // Reopens the figure by the work's name, not by the work itself.
    study.openFigure(work.name)
}
