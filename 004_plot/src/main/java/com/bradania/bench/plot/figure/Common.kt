package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.MarkerShape
import kotlin.ranges.ClosedFloatingPointRange

/** Reject an invalid figure before it is drawn. */
internal fun invalid(message: String): Nothing = fail(PlotException.Reason.InvalidSpec, message)

/** There must be at least one key, keys must be unique, and every label must be non-blank. */
internal fun checkNames(what: String, keysAndLabels: List<Pair<String, String>>) {
    if (keysAndLabels.isEmpty()) invalid("a figure needs at least one $what")
    // Duplicates are reported before blank labels, and only the first duplicated key is named.
    for ((key, group) in keysAndLabels.groupBy { it.first }) {
        if (group.size > 1) invalid("two ${what}s have the key \"$key\"")
    }
    for ((key, label) in keysAndLabels) {
        if (label.isBlank()) invalid("$what \"$key\" has no label")
    }
}

/** Every value must be finite, and subjects, if given, must match the values one to one. */
internal fun checkValues(what: String, values: List<Double>, subjects: List<String>? = null) {
    // isFinite rejects NaN and both infinities.
    if (values.any { !it.isFinite() }) invalid("$what has a value that is not a number")
    if (subjects != null && subjects.size != values.size) {
        invalid("$what has ${values.size} values and ${subjects.size} subjects")
    }
}

/** Checks the group names and the values of every group. */
internal fun checkGroups(groups: List<GroupPoints>) {
    checkNames("group", groups.map { it.key to it.label })
    for (g in groups) {
        checkValues("group \"${g.key}\"", g.values, g.subjects)
    }
}

/** An error bar has to be a range, and only between numbers. */
internal fun checkSummary(what: String, summary: CenterAndError?) {
    // No summary means no error bar, which is valid.
    if (summary == null) return
    // A centre alone is allowed, but a bar needs both ends, so a single end fails.
    val valid = summary.center.isFinite() &&
        (summary.low == null) == (summary.high == null) &&
        (summary.low == null || summary.low.isFinite()) &&
        (summary.high == null || summary.high.isFinite())
    if (!valid) invalid("\"$what\" has an error bar with one end or a centre that is not a number")
    // high cannot be null here, because the check above makes low and high both null or both set.
    if (summary.low != null && summary.low > summary.high!!) {
        invalid("\"$what\" has an error bar upside down")
    }
}

/** The numbers one summary puts on the figure. */
internal fun CenterAndError?.drawn(): List<Double> =
    if (this == null) emptyList() else listOfNotNull(center, low, high)

/** The span of the given values, or null when there are none. */
internal fun extent(values: List<Double>): ClosedFloatingPointRange<Double>? =
    if (values.isEmpty()) null else values.min()..values.max()

/** The whole span every group stands on, centres and error bars together. */
internal fun wholeExtent(extents: List<ClosedFloatingPointRange<Double>?>): ClosedFloatingPointRange<Double> {
    val all = extents.filterNotNull()
    // Null extents are skipped, so only an empty or all-null list fails.
    if (all.isEmpty()) invalid("there is no value to draw")
    return all.minOf { it.start }..all.maxOf { it.endInclusive }
}

/**
 * The ink of every drawn column in plot coordinates: points along the vertical
 * span of its extent, reaching down to the baseline when asked to.
 */
internal fun columnInk(
    layout: PlotLayout,
    extents: List<ClosedFloatingPointRange<Double>?>,
    fromBaseline: Boolean = false,
): List<Pair<Double, Double>> =
    extents.withIndex().filter { it.value != null }.flatMap { (index, extent) ->
        val (low, high) = layout.y(extent!!.start) to layout.y(extent.endInclusive)
        // The baseline is added when asked for. min and max are taken because layout.y need not
        // keep low below high.
        val ys = listOf(low, high) + if (fromBaseline) listOf(layout.baseline) else emptyList()
        // Five vertical lines spread over 45 % of the slot, each sampled along the column's span.
        val across = layout.slot * 0.45
        (-2..2).flatMap { half ->
            val x = layout.x(index) + across * half / 2
            // Offsets run from -across to across in half steps: with a slot of 10 they fall at
            // -4.5, -2.25, 0, 2.25 and 4.5 from the column.
            along(listOf(
                x to ys.min(),
                x to ys.max()
            ))
        }
    }

/** Shapes cycle with the index, shifted by one each time the palette's colours run out. */
internal fun symbol(index: Int, style: FigureStyle): MarkerShape =
    MarkerShape.entries.let { it[(index + index / style.palette.colors.size) % it.size] }

/** The mark of one dot, sized from the style and outlined against its own colour. */
internal fun Sample.Dot.marker(
    x: Double,
    y: Double,
    style: FigureStyle,
    share: Double = 1.0,
): Marker = Marker(null, x, y, shape, style.markerPt * share, color, markerOutline(color, style))

/** A declared comparison, with both ends checked against the figure. */
internal fun columnBrackets(brackets: List<Bracket>, keys: List<String>): List<ColumnBracket> =
    brackets.map { b ->
        fun column(key: String): Int =
            keys.indexOf(key).also {
                if (it < 0) fail(PlotException.Reason.UnknownGroup, "a bracket names \"$key\", which is not in the figure")
            }
        val from = column(b.from)
        val to = column(b.to)
        // Both ends are resolved first, so an unknown key fails as UnknownGroup before a
        // self-comparison is checked.
        if (from == to) invalid("a bracket compares \"${b.from}\" with itself")
        if (b.label.isBlank()) invalid("the bracket ${b.from}–${b.to} has no label")
        ColumnBracket(from, to, b.label)
    }
