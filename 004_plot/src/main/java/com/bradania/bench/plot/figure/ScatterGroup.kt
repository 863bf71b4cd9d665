package com.bradania.bench.plot.figure

/** Per-category points plus optional summary. */
data class ScatterGroup(val points: GroupPoints, val summary: CenterAndError?)
