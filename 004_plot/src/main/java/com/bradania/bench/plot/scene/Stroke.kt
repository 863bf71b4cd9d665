package com.bradania.bench.plot.scene

/** Stroke of [widthPt] pt; [dash] holds optional dash lengths, which must all be positive. */
data class Stroke(
    val color: Color,
    val widthPt: Double,
    val cap: LineCap = LineCap.Butt,
    val join: LineJoin = LineJoin.Miter,
    val dash: List<Double>? = null,
) {
    init {
        require(widthPt > 0.0) { "stroke width must be positive" }
        // Null means a solid line. An empty list or any zero or negative length throws.
        require(dash == null || (dash.isNotEmpty() && dash.all { it > 0.0 })) {
            "dash lengths must be positive"
        }
    }
}
