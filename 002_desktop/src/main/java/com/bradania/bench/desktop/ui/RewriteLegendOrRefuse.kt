package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.workbench.EditResult

/** Rewrites the legend, reporting a refusal to the figure. */
suspend fun rewriteLegendOrRefuse(figure: FigureWork) {
    val editor = figure.editor
    // Null means the rewrite went through, so only a refusal is reported.
    editor.rewriteLegend()?.let { figure.did(EditResult.Refused(it)) }
}
