package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.Study

/** Starts a new record in the study. */
private suspend fun sideNewRecord(study: Study) { study.newRecord() }
