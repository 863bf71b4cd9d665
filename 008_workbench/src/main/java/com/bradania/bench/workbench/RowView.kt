package com.bradania.bench.workbench

/** A numbered row and its cells, possibly hidden. */
class RowView(
    val number: Int,
    val isHidden: Boolean,
    val cells: List<CellView>,
)
