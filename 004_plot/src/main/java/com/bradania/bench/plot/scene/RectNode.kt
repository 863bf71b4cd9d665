/*
 * Scene node for a rectangle that is filled, stroked, or both.
 */
package com.bradania.bench.plot.scene

public data class RectNode(
    override val id: String?,
    val rect: Rect,
    val fill: Color?,
    val stroke: Stroke?,
) : Node {
    init {
        require(fill != null || stroke != null) { "a rectangle needs a fill or a stroke" }
    }
}
