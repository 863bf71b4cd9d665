package com.bradania.bench.desktop.ui

import androidx.compose.runtime.MutableState

import com.bradania.bench.desktop.state.Study
import com.bradania.bench.records.RecordException

/** Accepts a figure's data and stores the returned refusal reason in refused. */
internal suspend fun acceptFigure(
    study: Study,
    name: String,
    refused: MutableState<RecordException.Reason?>,
) {
    // Every call overwrites the previous reason; a null result clears any earlier refusal.
    refused.value = study.acceptData(name)
}
