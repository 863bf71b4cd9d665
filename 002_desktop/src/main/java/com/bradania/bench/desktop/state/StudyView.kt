package com.bradania.bench.desktop.state

import java.nio.file.Path

/**
 * Presentation data for one study: title, location, language, status flags,
 * records, figures and data files.
 */
data class StudyView(
    val title: String,
    val path: Path,
    val language: String,
    val isNewer: Boolean = false,
    val isInfoBroken: Boolean = false,
    val isMissing: Boolean = false,
    val isRead: Boolean = false,
    val records: List<RecordItem> = emptyList(),
    val figures: List<FigureItem> = emptyList(),
    val dataFiles: List<String> = emptyList(),
)
