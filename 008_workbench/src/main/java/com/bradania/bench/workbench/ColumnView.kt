package com.bradania.bench.workbench

/** A table column, shaped for display. */
class ColumnView(
    val name: String,
    val isUnnamed: Boolean,
    val use: ColumnUse,
    val roles: List<Offer<ColumnRole>>,
)
