package com.bradania.bench.plot.figure

/** How the points over each group are placed within their column. */
sealed interface PointPlacement {
    /** Spread out as a swarm. */
    data object Swarm : PointPlacement

    /** Scattered at random, seeded so that the same data draws the same figure. */
    data class Jitter(val seed: Long = 1) : PointPlacement
}
