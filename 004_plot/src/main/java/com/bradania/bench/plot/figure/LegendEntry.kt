package com.bradania.bench.plot.figure

/** A legend row: a label and its [Sample]. */
internal class LegendEntry(val label: String, val sample: Sample)
