package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study

/** Opens a figure by name. */
internal suspend fun openFigureNamed(study: Study, name: String) = study.openFigure(name)
