package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Study
import java.nio.file.Path

/** Starts a new record in [study] with its default arguments. */
internal fun newRecordAction(study: Study): suspend () -> Unit = { study.newRecord() }

/** Hands the dropped [files] to [app]. */
internal fun dropAction(app: BenchApp, files: List<Path>): suspend () -> Unit = { app.drop(files) }
