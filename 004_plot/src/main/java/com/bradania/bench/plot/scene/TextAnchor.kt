package com.bradania.bench.plot.scene

/** Horizontal anchor for [Text]: where (x, y) sits relative to the run's extent. */
enum class TextAnchor {
    /**
     * Start puts (x, y) at the run's left edge, Middle at its center, End at its right edge.
     */
    Start,
    Middle,
    End,
}
