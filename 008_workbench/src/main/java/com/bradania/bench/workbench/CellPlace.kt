package com.bradania.bench.workbench

/** Where a cell sits: its [row] and, when it has one, its [column] header. */
data class CellPlace(val row: Int, val column: String?)
