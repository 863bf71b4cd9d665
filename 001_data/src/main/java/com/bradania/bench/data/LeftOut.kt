/*
 * Records a cell that was left out: its row, column, text and why.
 */
package com.bradania.bench.data

data class LeftOut(val row: Int, val column: String, val text: String, val reason: LeftOutReason)
