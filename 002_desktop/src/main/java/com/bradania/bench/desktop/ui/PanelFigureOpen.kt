package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study
import com.bradania.bench.workbench.PanelRow

/** Opens the figure of [row] in [study]. */
internal suspend fun openPanelFigure(study: Study, row: PanelRow) {
    // The row's figure value goes straight to openFigure without any check.
    study.openFigure(row.figure)
}
