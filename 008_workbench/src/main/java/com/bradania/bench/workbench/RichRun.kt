package com.bradania.bench.workbench

/** One run of styled text. */
data class RichRun(
    val text: String,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    /** Where the run is set relative to its line. */
    val place: Place = Place.Line,
) {
    /** How far off the baseline a run is set. */
    enum class Place {
        /**
         * Line is the default, so a run is set on its line unless another place is given.
         */
        Line,
        Above,
        Below,
    }
}
