/*
 * Labelled bracket joining two nested cells, each keyed by condition and sub-group.
 */
package com.bradania.bench.plot.figure

data class CellBracket(val from: CellKey, val to: CellKey, val label: String)
