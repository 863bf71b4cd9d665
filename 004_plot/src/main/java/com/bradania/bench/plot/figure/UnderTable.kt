package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Stroke

/** Table drawn under a figure; [Row.at] maps a value to a column. */
internal class UnderTable(val title: String, val rows: List<Row>) {
    /**
     * A row's name may be null; each row carries its own stroke.
     */
    class Row(val name: String?, val stroke: Stroke, val at: (Double) -> Int)
}
