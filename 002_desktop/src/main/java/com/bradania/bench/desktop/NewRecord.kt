package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.Study

/** Starts a new record in [study] with the default arguments. */
suspend fun newRecord(study: Study) {
    // Delegates directly. Any failure from the study reaches the caller unchanged.
    study.newRecord()
}
