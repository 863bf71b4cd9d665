package com.bradania.bench.desktop.state

import com.bradania.bench.records.FigureKind

/**
 * One figure, as the list shows it.
 */
data class FigureItem(
    val name: String,
    val title: String?,
    val kind: FigureKind?,
    val isDraft: Boolean,
    /** The version the figure points at. */
    val version: String,
    /** The figure's words, for searching. */
    val texts: List<SearchText>,
)
