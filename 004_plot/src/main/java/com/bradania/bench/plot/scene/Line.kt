/*
 * A scene node for a straight segment from (x1, y1) to (x2, y2), drawn with one stroke.
 */
package com.bradania.bench.plot.scene

/**
 * Unlike Marker, the stroke is required and there is no fill.
 */
data class Line(
    override val id: String?,
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
    val stroke: Stroke,
) : Node
