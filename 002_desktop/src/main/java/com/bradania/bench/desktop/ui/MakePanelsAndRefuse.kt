package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.workbench.EditResult

/** Makes the panels, reporting a refusal to the figure. */
suspend fun makePanelsAndRefuse(study: Study, figure: FigureWork) {
    // A non-null result is the refusal reason. Null means the panels were made.
    val refusal = study.makePanels(figure.name)
    if (refusal != null) figure.did(EditResult.Refused(refusal))
}
