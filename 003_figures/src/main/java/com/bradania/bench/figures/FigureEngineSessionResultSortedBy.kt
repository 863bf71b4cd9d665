package com.bradania.bench.figures

/** Orders findings by severity. */
private fun sortedBy(
    a: Finding,
    b: Finding,
): Int = compareValues(a.severity, b.severity)
