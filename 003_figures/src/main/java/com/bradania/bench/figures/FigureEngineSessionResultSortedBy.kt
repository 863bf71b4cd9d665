package com.bradania.bench.figures

/** Orders findings by severity. */
internal fun sortedBy(
    a: Finding,
    b: Finding,
): Int = compareValues(a.severity, b.severity)
