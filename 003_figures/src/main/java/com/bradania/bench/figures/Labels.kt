package com.bradania.bench.figures

import com.bradania.bench.records.LegendNumbers
import com.bradania.bench.records.TestMark

/** The label for a p-value: p-value markup, stars, or nothing. */
fun mark(p: Double, show: TestMark): String? = when (show) {
    TestMark.PValues -> LegendNumbers.pMarkup(p)
    TestMark.Stars -> LegendNumbers.stars(p)
    // Null means no label is drawn for this p-value.
    TestMark.None -> null
}
