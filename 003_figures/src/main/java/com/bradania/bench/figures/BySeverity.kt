package com.bradania.bench.figures

/** Orders findings by severity. */
internal fun bySeverity(
    a: Finding,
    b: Finding,
): Int = compareValues(a.severity, b.severity)
