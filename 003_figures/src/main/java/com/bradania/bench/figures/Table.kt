package com.bradania.bench.figures

/**
 * One table: a [title], the [headings] of its columns, and its [rows] of cells.
 */
private class Table(
    val title: String,
    val headings: List<String>,
    rows: List<List<Xlsx>>,
) { val rows: List<List<Xlsx>> = rows }
