package com.bradania.bench.plot.figure

/**
 * A small multiple: [panels] arranged as a grid [columns] wide, under an optional
 * [title].
 */
data class PanelsSpec(val panels: List<Panel>, val columns: Int, val title: String? = null)
