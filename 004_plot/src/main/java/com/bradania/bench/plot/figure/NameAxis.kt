/*
 * An XAxis carrying names, a perSlot count (default 1), nullable ranges and brackets.
 */
package com.bradania.bench.plot.figure

internal class NameAxis(
    val names: List<String>,
    val perSlot: Int = 1,
    val extents: List<ClosedFloatingPointRange<Double>?>,
    val brackets: List<ColumnBracket> = emptyList(),
) : XAxis
