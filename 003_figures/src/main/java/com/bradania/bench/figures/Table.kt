package com.bradania.bench.figures

/**
 * One table: a [title], the [headers] of its columns, and its [rows] of cells.
 */
internal class Table(
    val title: String,
    val headers: List<String>,
    rows: List<List<Xlsx>>,
) { val rows: List<List<Xlsx>> = rows }
