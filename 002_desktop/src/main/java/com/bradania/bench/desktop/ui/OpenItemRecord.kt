package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.desktop.state.Study

/** Opens the record a RecordItem points at. */
internal suspend fun openItemRecord(study: Study, item: RecordItem) = study.openRecord(item.file)
