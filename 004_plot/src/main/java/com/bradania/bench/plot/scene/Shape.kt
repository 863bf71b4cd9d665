/*
 * Defines a path node for drawing, which must have a fill, a stroke, or both.
 */
package com.bradania.bench.plot.scene

/**
 * A filled and/or stroked path.
 */
data class Shape(
    override val id: String?,
    val path: Path,
    val fill: Color?,
    val stroke: Stroke?,
) : Node {
    init {
        // If both are null, construction throws IllegalArgumentException.
        require(fill != null || stroke != null) { "a shape needs a fill or a stroke" }
    }
}
