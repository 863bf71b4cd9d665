/*
 * Holds one file's row counts, left-out entries and changed flag for display.
 */
package com.bradania.bench.workbench

class DataView(
    val file: String,
    val rowsUsed: Int?,
    val rowsInFile: Int?,
    val leftOut: List<LeftOutView>,
    val isChanged: Boolean,
)
