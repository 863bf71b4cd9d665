package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.desktop.state.Study

/** Opens the record stored in the item's file. */
private suspend fun sideOpenRecord(study: Study, item: RecordItem) { study.openRecord(item.file) }
