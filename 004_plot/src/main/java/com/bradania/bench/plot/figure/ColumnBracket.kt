package com.bradania.bench.plot.figure

/** A bracket connecting two columns. */
class ColumnBracket(val from: Int, val to: Int, val label: String)
