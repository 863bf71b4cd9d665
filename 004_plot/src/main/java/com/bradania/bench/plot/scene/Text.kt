package com.bradania.bench.plot.scene

/**
 * A text run: [spans] laid left to right from the pen origin at ([x], [y]).
 * [anchor] places the origin relative to the rendered width.
 */
data class Text(
    override val id: String?,
    val x: Double,
    val y: Double,
    val spans: List<ShapedSpan>,
    val anchor: TextAnchor = TextAnchor.Start,
    val rotationDeg: Double = 0.0,
    val color: Color = Color.black,
) : Node {
    init {
        // An empty run would have zero width and no text, so it is rejected.
        require(spans.isNotEmpty())
    }

    /** Sum of the span advances. */
    val width: Double get() = spans.sumOf { it.advance }

    /** Offset from [x] where the run starts, honoring [anchor]. */
    val startOffset: Double get() = when (anchor) {
        TextAnchor.Start -> 0.0
        // For example, with spans of 25 and 15 pt the width is 40, so Middle starts at x − 20 and
        // End at x − 40.
        TextAnchor.Middle -> -width / 2
        TextAnchor.End -> -width
    }

    /** Concatenated source strings of all spans. */
    val plainText: String get() = spans.joinToString(separator = "") { it.text }
}
