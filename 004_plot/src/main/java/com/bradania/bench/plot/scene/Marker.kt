package com.bradania.bench.plot.scene

/** A single point symbol at `(x, y)`, drawn with a fill, a stroke or both. */
data class Marker(
    override val id: String?,
    val x: Double,
    val y: Double,
    val shape: MarkerShape,
    val sizePt: Double,
    val fill: Color?,
    val stroke: Stroke?,
) : Node {
    init {
        // A positive size keeps every derived dimension positive.
        require(sizePt > 0.0)
        // A marker with neither fill nor stroke would draw nothing.
        require(fill != null || stroke != null)
    }

    /**
     * This marker as geometry. Every shape is scaled to the area of the circle of
     * diameter [sizePt].
     */
    fun toPath(): Path {
        val radius = sizePt / 2

        return when (shape) {
            MarkerShape.Circle -> Path.circle(x, y, radius)

            // Half-side r * sqrt(pi) / 2: the same area as the circle.
            MarkerShape.Square -> {
                // For sizePt 10: radius 5, half 4.43, area 8.86² ≈ 78.5 = π·5².
                val half = radius * 0.886226925452758

                Path.rect(x - half, y - half, 2 * half, 2 * half)
            }

            // Half-diagonal r * sqrt(pi / 2): the same area as the circle.
            MarkerShape.Diamond -> {
                val half = radius * 1.2533141373155003

                Path.polyline(listOf(x to y - half, x + half to y, x to y + half, x - half to y), true)
            }

            // Equilateral, side r * sqrt(4 pi / sqrt(3)) for the circle's area, with its
            // centroid on (x, y).
            MarkerShape.Triangle -> {
                val width = radius * 2.6935213462088194
                // Height of an equilateral triangle is side * sqrt(3) / 2.
                val height = width * 0.8660254037844386

                // The centroid lies 2h/3 from the apex and h/3 from the base, hence these offsets
                // from y.
                Path.polyline(
                    listOf(
                        x to y - 2 * height / 3,
                        x + width / 2 to y + height / 3,
                        x - width / 2 to y + height / 3,
                    ),
                    true,
                )
            }
        }
    }
}
