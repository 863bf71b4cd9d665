package com.bradania.bench.workbench

/** One cell, shaped for display. */
class CellView(val text: String, val state: CellState)
