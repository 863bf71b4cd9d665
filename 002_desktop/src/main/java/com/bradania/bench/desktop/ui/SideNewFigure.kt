package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study

/** Starts a new figure in the study. */
private suspend fun sideNewFigure(study: Study) { study.newFigure() }
