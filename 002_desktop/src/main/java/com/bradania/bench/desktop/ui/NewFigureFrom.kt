package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study

/** Creates a new figure from the given record. */
internal suspend fun newFigureFrom(study: Study, record: String) = study.newFigure(record)
