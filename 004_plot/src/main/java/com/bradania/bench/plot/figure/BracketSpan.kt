package com.bradania.bench.plot.figure

/** A bracket's category span ([from] to [to]) and its [order]. */
private class BracketSpan(val from: Int, val to: Int, val order: Int)
