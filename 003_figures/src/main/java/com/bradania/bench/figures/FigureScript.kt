package com.bradania.bench.figures

/**
 * A figure script: either its [Written.text], or a [Refused] figure that has no script.
 */
sealed interface FigureScript {
    /** A script with its text. */
    data class Written(val text: String) : FigureScript

    /** The figure is refused, with the reason and its detail. */
    data class Refused(val reason: String, val detail: String) : FigureScript
}
