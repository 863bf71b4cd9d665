package com.bradania.bench.plot.figure

/** Resolved x-axis of a figure. */
sealed interface XAxis
