package com.bradania.bench.desktop.state

import com.bradania.bench.records.FolderInfo

/** What was found in one folder. */
data class FolderSnapshot(
    val info: FolderInfo,
    val records: List<RecordItem>,
    val figures: List<FigureItem>,
    /** The folder's data files. */
    val dataFiles: List<String>,
)
