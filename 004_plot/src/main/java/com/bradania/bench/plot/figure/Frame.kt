package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scale.AxisTicks
import com.bradania.bench.plot.scale.ScaleKind
import com.bradania.bench.plot.scale.Strict
import com.bradania.bench.plot.scale.Ticks
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.LineCap
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Rect
import com.bradania.bench.plot.scene.RectNode
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.scene.TextAnchor
import com.bradania.bench.plot.text.FontSet
import com.bradania.bench.plot.text.Label
import com.bradania.bench.plot.text.LabelMarkup
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Outline stroke for filled markers: a darker shade of [color], or null when the
 * style sets no marker edge.
 */
fun markerOutline(color: Color, style: FigureStyle): Stroke? {
    // With no marker edge width in the style, filled markers get no outline.
    val pt = style.markerEdgePt ?: return null
    return Stroke(color.shade(0.4), pt)
}

/**
 * The censor tick scales with text size, e.g. 10pt text gives a 3pt tick.
 */
fun censorTickPt(style: FigureStyle): Double = style.textPt * 0.3

/**
 * Curve thickness: up to 1.5× the line weight (at least 1pt), capped by the preset's
 * line maximum, but never thinner than the line weight itself.
 */
fun curvePt(style: FigureStyle): Double =
    maxOf(style.linePt, minOf(maxOf(1.0, style.linePt * 1.5), style.preset.lineMaxPt.value ?: Double.MAX_VALUE))

/** True when the range lies on one side of zero and its near end is within 30% of the far end. */
fun nearZero(lo: Double, hi: Double): Boolean =
    (lo >= 0 && lo <= hi * 0.3) || (hi <= 0 && hi >= lo * 0.3)

/**
 * Lays out and draws the frame of a chart: the axes with their ticks and titles, the legend,
 * the notes, the brackets over the groups and the table under the x axis. The data itself
 * comes in through [drawData] and is clipped to a little more than the plot rectangle.
 */
internal class Frame(
    private val style: FigureStyle,
    private val fonts: FontSet,
    val title: String?,
    private val xTitle: String?,
    private val yAxis: AxisSpec,
    private val yExtent: ClosedFloatingPointRange<Double>,
    private val includeZero: Boolean,
    private val xAxis: XAxis,
    private val legend: List<LegendEntry> = emptyList(),
    private val notes: List<String> = emptyList(),
    /** Points already inked by the data, which the notes must keep clear of. */
    private val inked: (PlotLayout) -> List<Pair<Double, Double>> = { emptyList() },
    /** The numbers under the x axis, one row per series. */
    private val table: UnderTable? = null,
    /** How many values fall outside the axes of the given layout. */
    private val hidden: (PlotLayout) -> Int = { 0 },
    private val drawData: (PlotLayout) -> List<Node>,
) {
    private val text = style.textPt
    private val gap = text * 0.3
    private val titleGap = text * 0.45
    private val lineStroke = Stroke(Color.black, style.linePt)
    private val metrics = label("0").metrics
    private val cap = metrics.capHeight
    private val names = (xAxis as? NameAxis)?.names?.map { label(it) } ?: emptyList()
    private val xTitleLabel = xTitle?.takeIf { it.isNotBlank() }?.let { label(it) }
    private val yTitleLabel = yAxis.title?.takeIf { it.isNotBlank() }?.let { label(it) }
    private val legendLabels = legend.map { label(it.label) }
    private val noteLabels = notes.filter { it.isNotBlank() }.map { label(it) }
    private val bracketLabels = (xAxis as? NameAxis)?.brackets?.map { label(it.label) } ?: emptyList()
    private val tableTitle = table?.let { label(it.title) }
    private val tableNames = table?.rows?.map { row -> row.name?.let { label(it) } } ?: emptyList()
    private val tableLine = text * 1.3

    private fun label(s: String): Label = Label.shape(s, fonts, text, minSizePt = style.minTextPt)

    fun build(): Figure {
        val settled = settle(Sheet(style.widthPt, style.heightPt, style.maxHeightPt))
        val scene = Scene(style.widthPt, settled.height, Group("figure", nodes(settled)), Color.white,
            title?.let { LabelMarkup.plain(it) })
        return Figure(scene, style.warnings + style.fontWarnings(fonts, scene.fonts) + settled.warnings)
    }

    fun settle(sheet: Sheet): Settled {
        val margin = style.marginPt
        var height = sheet.height
        var rotated = false
        var extraTop = 0.0
        // The legend goes above once it is wider than 30% of the width inside the margins. With a
        // width of 400 and margins of 20, that is any legend wider than 108.
        var legendAbove = legend.isNotEmpty() && legendWidth() > (sheet.width - 2 * margin) * LEGEND_SHARE
        // Only one row is reserved at first; if placeLegend reports more rows, the pass restarts
        // with that height.
        var legendHeight = if (legendAbove) legendLabels.maxOf { it.height } + gap else 0.0
        // If any one row name is wider than 30% of the whole sheet width, every row shows a line
        // sample instead of its name.
        val tableSamples = table != null &&
            tableNames.maxOf { it?.width ?: 0.0 } > sheet.width * LEGEND_SHARE

        // Each pass either returns a Settled or changes one of height, rotated, legendAbove,
        // legendHeight or extraTop and starts over with return@repeat; after 40 passes without
        // settling, tooSmall throws.
        repeat(40) {
            val labels = when {
                // With no group names, one line of digits is reserved for the value tick labels.
                names.isEmpty() -> cap + metrics.descent
                // A name turned by 45 degrees is as tall as its width plus descent, and its cap
                // height plus lead, each times sin 45.
                rotated -> names.maxOf { (it.width + it.metrics.descent) * SIN45 + (cap + it.lead) * SIN45 }
                else -> names.maxOf { it.height }
            }
            val bottomNeed = margin + tableHeight() + (xTitleLabel?.let { it.height + titleGap } ?: 0.0) +
                labels + gap + style.tickPt + style.axisOffsetPt
            val below = max(bottomNeed, sheet.atLeast.bottom)
            val top = max(margin + cap / 2 + extraTop + legendHeight, sheet.atLeast.top)
            val plotHeight = height - below - top
            // The 0.005 tolerance keeps rounding from growing the figure again. With text 10 the
            // plot wants 120; a plot of 100 on a 300 high figure with a maximum of 400 grows the
            // figure to 320.
            if (plotHeight < AUTOMATIC_PLOT_LINES * text - 0.005 && height < sheet.maxHeight) {
                // The figure grows, up to its maximum height, before the plot falls below its line count.
                height = min(sheet.maxHeight, height + AUTOMATIC_PLOT_LINES * text - plotHeight)
                return@repeat
            }
            // Below three lines of text the plot cannot hold its ticks, and settling fails.
            if (plotHeight < 3 * text) tooSmall(sheet.width, height)
            val ticks = Ticks.choose(yAxis.scale, yExtent.start, yExtent.endInclusive, yAxis.min, yAxis.max,
                includeZero, (plotHeight / (text * 4)).roundToInt().coerceIn(4, 8), style.minorTicks, yAxis.ticksEvery)
            val tickLabels = ticks.major.map { label(it.label) }
            val labelWidth = max(tickLabels.maxOf { it.width }, sheet.atLeast.yLabels)
            val titleRoom = yTitleLabel?.let { max(it.metrics.ascent, it.top) + it.metrics.descent + it.lead + titleGap } ?: 0.0
            var left = margin + titleRoom + labelWidth + gap + style.tickPt + style.axisOffsetPt
            if (table != null) {
                // The first table column is centred on the first tick, so the row names keep half
                // a three-digit number's width clear of it.
                left = max(left, margin + tableNameWidth(tableSamples) + gap * 2 + label("000").width / 2)
            }
            left = max(left, sheet.atLeast.left)
            val rightRoom = max(margin + (if (legend.isNotEmpty() && !legendAbove) text + legendWidth() else 0.0),
                sheet.atLeast.right)
            var right = sheet.width - rightRoom
            if (rotated) {
                // Rotated names hang to the left of their slots; the first ones may need a wider left inset.
                names.forEachIndexed { index, name ->
                    val need = margin + (name.width + name.metrics.ascent + name.lead / 2) * SIN45
                    val share = (index + 0.5) / names.size
                    // Keeps the middle of slot index far enough right for its rotated name: left +
                    // share * (right - left) >= need gives this bound. With 4 names, index 0 has
                    // share 0.125; with right 400 and need 60, left must be at least (60 - 50) /
                    // 0.875, about 11.4.
                    left = max(left, (need - share * right) / (1 - share))
                }
            }
            var xTickLabels: List<Label> = emptyList()
            val across: PlotLayout.Across = when (xAxis) {
                is NameAxis -> PlotLayout.Columns(xAxis.names.size, xAxis.perSlot, 0.84)
                is ValueAxis -> {
                    // The last tick label is centred on the end of the axis and must stay inside the margin.
                    right = min(right, sheet.width - margin -
                        valueTicks(xAxis, right - left, sheet.width, height).second.last().width / 2)
                    valueTicks(xAxis, right - left, sheet.width, height).also { xTickLabels = it.second }.first
                }
            }
            // Each slot needs at least one marker width for every item it holds.
            val least = if (xAxis is NameAxis) xAxis.names.size * xAxis.perSlot * style.markerPt else 0.0
            if (right - left < least || right - left < 3 * text) tooSmall(sheet.width, height)
            val layout = PlotLayout(Rect(left, top, right - left, plotHeight), ticks, across)
            // The group labels must not collide with one another either.
            if (names.isNotEmpty() && !rotated) {
                val room = layout.plot.width / names.size
                // Two neighbouring names clash when their half widths plus half a line exceed one
                // slot. In a slot of 40 with text 10, names 30 and 36 wide need 38, so they fit.
                val overlapping = names.zipWithNext().any { (a, b) ->
                    (a.width + b.width) / 2 + text * 0.5 > room
                }
                // A name that would stick out of the figure is rotated as well.
                val cut = layout.slotMiddle(names.size - 1) + names.last().width / 2 > sheet.width - margin ||
                    layout.slotMiddle(0) - names.first().width / 2 < margin
                // Rotation is only ever switched on, never back, so this check runs at most once
                // per settle.
                if (overlapping || cut) { rotated = true; return@repeat }
            }
            val legendPlaced = if (legend.isEmpty()) null else placeLegend(layout, legendAbove, sheet)
            // The legend above came out taller than the room reserved for it, so the pass restarts
            // with its height.
            if (legendPlaced != null && legendPlaced.above &&
                legendPlaced.height > legendHeight + 0.005) {
                legendHeight = legendPlaced.height; return@repeat
            }
            // Once moved above, legendAbove stays true for the remaining passes.
            if (legendPlaced != null && !legendPlaced.above && legendPlaced.height > height - margin * 2) {
                // A legend taller than the figure beside the plot goes to the top instead.
                legendAbove = true
                legendHeight = legendLabels.maxOf { it.height } + gap
                return@repeat
            }

            // The brackets first: the notes take what remains.
            val ceiling = margin + legendHeight
            val brackets = if (xAxis is NameAxis) placeBrackets(layout, xAxis, sheet) else emptyList()
            // This is how far the highest bracket label reaches above the ceiling. With no
            // brackets, height makes it negative, so nothing grows.
            val grown = ceiling - (brackets.minOfOrNull { it.top } ?: height)
            if (grown > 0.005) { extraTop += grown; return@repeat }  // the brackets reached the legend
            val notesPlaced = if (noteLabels.isEmpty()) null else {
                val placed = placeNotes(layout, ceiling, brackets)
                val needHeight = notesHeight() + gap
                // Notes that find no free corner get a band of their own above the plot.
                when {
                    placed != null -> placed
                    // The band is reserved once; if the next pass still finds no free corner, the
                    // notes are set left-aligned in that band. If the brackets have already raised
                    // extraTop past this height, the band counts as present.
                    extraTop < needHeight -> { extraTop = needHeight; return@repeat }
                    else -> PlacedNotes(layout.plot.x + gap, ceiling, TextAnchor.Start)
                }
            }
            // Explicit tick steps are only checked here, once the final layout is known.
            checkTicksEvery(layout, xTickLabels)
            val warnings = mutableListOf<Warning>()
            val outside = hidden(layout)
            if (outside > 0) warnings += Warning("values_outside_axis",
                "$outside value${if (outside == 1) " lies" else "s lie"} outside " +
                    (if (xAxis is NameAxis) "the y axis" else "the axes") + " and cannot be seen.",
                "count" to outside)
            if (yTitleLabel != null && yTitleLabel.width > height - 2 * margin) warnings += Warning(
                "title_too_long", "The y axis title is longer than the figure is high.")
            // The right inset is stored as the distance from the right edge of the sheet.
            return Settled(layout, height, Insets(left, top, sheet.width - right, below, labelWidth),
                tickLabels, xTickLabels, rotated, brackets, legendPlaced, notesPlaced, tableSamples, warnings)
        }
        // Reached only when 40 passes end without a layout.
        tooSmall(sheet.width, height)
    }

    private fun tooSmall(width: Double, height: Double): Nothing =
        fail(PlotException.Reason.InvalidSpec,
            "the labels leave no room for the plot on ${mm(width)} × ${mm(height)} mm; " +
                "make the figure larger or the labels shorter")

    // Converts points to millimetres at 72 / 25.4 points per millimetre, rounded to one decimal.
    // 595.28 points give 210.0.
    private fun mm(pt: Double): Double = (pt / FigureStyle.PT_PER_MM * 10).roundToInt() / 10.0

    /** Chooses the x ticks for [width], thinning them until their labels stand apart. */
    private fun valueTicks(axis: ValueAxis, width: Double, pageWidth: Double,
        pageHeight: Double): Pair<PlotLayout.Values, List<Label>> {
        // A zero place reserves room at the start of the axis for a separate zero tick: 2.4 lines
        // of text or 2.4 markers, whichever is wider.
        val zeroRoom = if (axis.zeroPlace) max(text * 2.4, style.markerPt * 2.4) else 0.0
        // Starts at one tick per five lines of text over the width left after the zero place, kept
        // between 5 and 8. The loop drops one at a time until the labels stand apart, and stops
        // trying at 2.
        var target = ((width - zeroRoom) / (text * 5)).roundToInt().coerceIn(5, 8)
        while (true) {
            val ticks = Ticks.choose(axis.spec.scale, axis.extent.start, axis.extent.endInclusive,
                axis.spec.min, axis.spec.max, axis.includeZero, target, style.minorTicks, axis.spec.ticksEvery)
            val labels = ticks.major.map { label(it.label) }
            val breakRoom = if (axis.zeroPlace) text * 0.6 else 0.0
            val lead = if (axis.zeroPlace) {
                // The gap before the first tick must hold half of the zero label and half of the
                // first label, less what the zero place and the break already provide, and never
                // less than 0.9 lines.
                max(text * 0.9, (label("0").width + labels.first().width - zeroRoom) / 2 + text * 1.2 - breakRoom)
            } else if (axis.spec.scale == ScaleKind.Linear) 0.0 else max(
                0.0, style.markerPt * 0.5 + text * 0.5 - style.axisOffsetPt -
                    ticks.scale.position(axis.extent.start, 0.0, width))
            val length = width - zeroRoom - breakRoom - lead
            if (length < 2 * text) tooSmall(pageWidth, pageHeight)
            // An explicit step is returned unthinned; checkTicksEvery rejects it later if its
            // labels crowd.
            if (axis.spec.ticksEvery != null || target <= 2 || apart(ticks, labels, length)) {
                return PlotLayout.Values(ticks, zeroRoom, breakRoom, lead) to labels
            }
            target--
        }
    }

    /** Whether neighbouring labels, and the table numbers under them, keep a gap on an axis of [length]. */
    private fun apart(ticks: AxisTicks, labels: List<Label>, length: Double): Boolean {
        val at = ticks.major.map { ticks.scale.position(it.value, 0.0, length) }
        val widths = ticks.major.mapIndexed { index, tick ->
            max(labels[index].width, table?.rows?.maxOf { row ->
                label(row.at(tick.value).toInt().toString()).width } ?: 0.0)
        }
        return at.indices.drop(1).all {
            // Neighbours need half their summed widths plus 0.4 lines between centres. Centres 30
            // apart with widths 20 and 24 need 26 with text 10, so they pass.
            at[it] - at[it - 1] >= (widths[it] + widths[it - 1]) / 2 + text * 0.4
        }
    }

    private fun checkTicksEvery(layout: PlotLayout, xLabels: List<Label>) {
        fun refuse(axisName: String, every: Double, count: Int): Nothing =
            fail(PlotException.Reason.TooManyTicks, "ticks every $every put $count numbers on the " +
                "$axisName axis, more than can be read at this size; choose a larger step or a larger figure",
                "axis" to axisName, "every" to every, "count" to count)
        yAxis.ticksEvery?.let { every ->
            val positions = layout.ticks.major.map { layout.y(it.value) }
            // Larger values have smaller y, so first minus second is the spacing going up. Ticks
            // closer than 1.05 lines are refused.
            if (positions.zipWithNext().any { it.first - it.second < text * 1.05 })
                refuse("y", every, positions.size)
        }
        val valueAxis = xAxis as? ValueAxis ?: return
        valueAxis.spec.ticksEvery?.let { every ->
            if (!apart(layout.xTicks, xLabels, layout.plot.right - layout.scaleStart))
                refuse("x", every, layout.xTicks.major.size)
        }
    }

    private fun sampleWidth(sample: Sample) = when (sample) {
        is Sample.Dot -> style.markerPt
        is Sample.Swatch -> text * 0.9
        is Sample.Stretch -> text * 2
    }

    private fun legendWidth(): Double {
        if (legend.isEmpty()) return 0.0
        return legend.maxOf { sampleWidth(it.sample) } + gap + legendLabels.maxOf { it.width }
    }

    private fun placeLegend(layout: PlotLayout, above: Boolean, sheet: Sheet): PlacedLegend {
        val line = text * 1.35
        val width = legend.maxOf { sampleWidth(it.sample) }
        if (!above) {
            var y = layout.plot.y + cap / 2
            val placed = legendLabels.map { label ->
                (layout.plot.right + text to y + cap / 2).also { y += line + label.lead } }
            return PlacedLegend(false, y - layout.plot.y, placed)
        }
        // Above: rows from the left edge of the plot (or past the corner) towards the right margin,
        // wrapping when an entry no longer fits.
        val clear = max(layout.plot.x, sheet.corner.first)
        val limit = sheet.width - style.marginPt
        var x = clear
        var y = style.marginPt
        val piece = width + gap; var rowHeight = 0.0
        val entries = legendLabels.map { label ->
            val item = piece + label.width
            // An entry wraps only when it is not first on its row, so an entry wider than the row
            // still gets a row of its own.
            if (x > clear && x + item > limit) { x = clear; y += rowHeight + text * 0.35; rowHeight = 0.0 }
            rowHeight = max(rowHeight, label.height)
            (x to y + label.top).also { x += item + text }
        }
        // The height runs from the top margin to the bottom of the last row, plus a gap.
        return PlacedLegend(true, y + rowHeight + gap - style.marginPt, entries)
    }

    private fun legendNodes(placed: PlacedLegend): Group {
        val width = legend.maxOf { sampleWidth(it.sample) }
        return Group("key", legend.mapIndexed { index, entry ->
            val (x, baseline) = placed.entries[index]
            sampleNodes(entry.sample, x, baseline - cap / 2, width) +
                legendLabels[index].node(null, x + width + gap, baseline)
        }.flatten())
    }

    private fun sampleNodes(sample: Sample, x: Double, y: Double, width: Double): List<Node> = when (sample) {
        is Sample.Dot -> listOf(Marker(null, x + width / 2, y, sample.shape, style.markerPt,
            sample.color, markerOutline(sample.color, style)))
        is Sample.Swatch -> listOf(RectNode(null,
            Rect(x + width / 2 - text * 0.45, y - cap / 2, text * 0.9, cap), sample.fill, lineStroke))
        is Sample.Stretch -> buildList<Node> {
            add(Line(null, x, y, x + width, y, sample.stroke))
            if (sample.tick) add(Line(null, x + width / 2, y - censorTickPt(style), x + width / 2,
                y + censorTickPt(style), sample.stroke.copy(widthPt = style.linePt)))
            sample.marker?.let { addAll(sampleNodes(it, x, y, width)) }
        }
    }

    // A quarter line separates consecutive notes; a single note has no spacing.
    private fun notesHeight(): Double = noteLabels.sumOf { it.height } + (noteLabels.size - 1) * text * 0.25

    /**
     * Looks for a corner inside the plot where the notes touch none of the inked points or
     * brackets, trying top left, top right, bottom right and bottom left in turn. Returns null
     * when the plot is too small for the notes or no corner is free.
     */
    private fun placeNotes(layout: PlotLayout, ceiling: Double, brackets: List<PlacedBracket>): PlacedNotes? {
        val width = noteLabels.maxOf { it.width }
        val height = notesHeight()
        val plot = layout.plot
        val clear = text * 0.5
        // The notes need half a line of clearance on every side inside the plot.
        if (width + 2 * clear > plot.width || height + 2 * clear > plot.height) return null
        // Points the notes must keep clear of: the data's ink and three lines across each bracket.
        val ink = inked(layout) + brackets.flatMap { bracket ->
            val x1 = min(bracket.x1, bracket.labelX - bracket.label.width / 2)
            val x2 = max(bracket.x2, bracket.labelX + bracket.label.width / 2)
            listOf(bracket.top, (bracket.top + bracket.y) / 2, bracket.y)
                .flatMap { y -> along(listOf(x1 to y, x2 to y)) }
        }
        val standoff = style.markerPt / 2 + text * 0.3
        // A point blocks a corner when it lies strictly inside the notes' box grown by the
        // standoff on every side.
        fun free(x: Double, y: Double) = ink.none {
            it.first > x - standoff && it.first < x + width + standoff &&
                it.second > y - standoff && it.second < y + height + standoff
        }
        val left = plot.x + clear; val right = plot.right - clear
        val high = plot.y + clear * 0.5; val low = plot.bottom - clear - height
        // The notes may not start above the room left for the legend.
        if (high < ceiling) return null
        return when {
            free(left, high) -> PlacedNotes(left, high, TextAnchor.Start)
            // A right corner is anchored at its end, so the box spans from right - width to right.
            free(right - width, high) -> PlacedNotes(right, high, TextAnchor.End)
            else -> when {
                free(right - width, low) -> PlacedNotes(right, low, TextAnchor.End)
                free(left, low) -> PlacedNotes(left, low, TextAnchor.Start)
                else -> null
            }
        }
    }

    private fun noteNodes(placed: PlacedNotes): Group {
        var y = placed.top
        return Group("notes", noteLabels.map { label ->
            label.node(null, placed.x, y + label.top, placed.anchor).also {
                y += label.height + text * 0.25
            }
        })
    }

    /** The height of the table under the x axis. */
    private fun tableHeight(): Double = if (table == null) 0.0 else titleGap + tableLine * (1 + table.rows.size)

    private fun tableNameWidth(samples: Boolean): Double =
        if (samples) text * 2 else tableNames.maxOf { it?.width ?: 0.0 }

    private fun tableNodes(settled: Settled, top: Double): Group {
        val layout = settled.layout
        val nodes = mutableListOf<Node>()
        var baseline = top + titleGap + cap
        // Every column stands under a major tick of the x axis; the row names stand left of the y axis.
        val tickXs = layout.xTicks.major.map { it.value to layout.xAt(it.value) }
        val digit = label("000").width / 2
        val nameRight = layout.plot.x - gap * 2 - digit
        val nameLeft = nameRight - tableNameWidth(settled.tableSamples)
        // This runs only when a table is set, so both !! hold.
        nodes += tableTitle!!.node("table-title", nameLeft, baseline)
        for ((index, row) in table!!.rows.withIndex()) {
            baseline += tableLine
            // Names too wide for the room are replaced by a short line in the series' stroke.
            if (settled.tableSamples) {
                nodes += Line(null, nameLeft, baseline - cap / 2, nameRight, baseline - cap / 2, row.stroke)
            } else {
                tableNames[index]?.let { nodes += it.node(null, nameLeft, baseline) }
            }
            for ((value, x) in tickXs) {
                // toInt drops the fraction, so 2.9 shows as 2 and -2.9 as -2.
                nodes += label(row.at(value).toInt().toString()).node(null, x, baseline, TextAnchor.Middle)
            }
        }
        return Group("table", nodes)
    }

    class Settled(val layout: PlotLayout, val height: Double, val insets: Insets,
        val tickLabels: List<Label>, val xTickLabels: List<Label>, val rotated: Boolean,
        val brackets: List<PlacedBracket>, val legend: PlacedLegend?, val notes: PlacedNotes?,
        val tableSamples: Boolean,
        val warnings: List<Warning>)
    class PlacedLegend(val above: Boolean, val height: Double, val entries: List<Pair<Double, Double>>)
    class PlacedNotes(val x: Double, val top: Double, val anchor: TextAnchor)
    class PlacedBracket(val x1: Double, val x2: Double, val y: Double, val label: Label,
        val labelX: Double, val baseline: Double) { val top get() = baseline - label.top }

    /** Each bracket rides just above the highest bar it spans and above earlier brackets it overlaps. */
    private fun placeBrackets(layout: PlotLayout, axis: NameAxis, sheet: Sheet): List<PlacedBracket> {
        data class Span(val from: Int, val to: Int, val order: Int)
        // Narrow brackets are placed first, so that wider ones stack above them.
        val spans = axis.brackets.withIndex()
            .map { Span(min(it.value.from, it.value.to), max(it.value.from, it.value.to), it.index) }
            .sortedWith(compareBy({ it.to - it.from }, { it.from }, { it.order }))
        val clear = text * 0.6
        // The inset is 6% of a slot, at most 0.4 lines, so brackets ending and starting in the
        // same column do not touch.
        val inset = min(layout.slot * 0.06, text * 0.4)
        val plotLeft = max(layout.plot.x + gap, sheet.corner.first)
        val placed = mutableListOf<PlacedBracket>()
        for (span in spans) {
            val x1 = layout.x(span.from) + inset; val x2 = layout.x(span.to) - inset
            val label = bracketLabels[span.order]
            // The label stays right of the plot's left edge and inside the right margin.
            val left = plotLeft + label.width / 2
            val centred = ((x1 + x2) / 2).coerceIn(
                left, max(left, sheet.width - style.marginPt - label.width / 2))
            val labelSpan = min(x1, centred - label.width / 2)..max(x2, centred + label.width / 2)
            // Clear the bars of the spanned columns.
            var foot = (span.from..span.to).mapNotNull { axis.extents[it] }
                .minOfOrNull {
                    // Bars are clipped at the top of the scale, so a bar beyond the axis lifts the
                    // bracket only to the top of the plot.
                    layout.y(min(it.endInclusive, layout.ticks.scale.max)) - style.markerPt / 2 - clear
                } ?: layout.plot.bottom
            // Columns outside the span whose slots the bracket or its label crosses push it up too.
            axis.extents.forEachIndexed { column, extent ->
                if (extent != null && column !in span.from..span.to &&
                    layout.x(column) + layout.slot / 2 > labelSpan.start &&
                    layout.x(column) - layout.slot / 2 < labelSpan.endInclusive) {
                    // Columns the bracket merely crosses push it above their bars without the
                    // extra clearance.
                    foot = min(foot, layout.y(min(
                        extent.endInclusive, layout.ticks.scale.max)) - style.markerPt / 2) } }
            // And above every earlier bracket it overlaps horizontally.
            for (other in placed) {
                val bracketSpan = min(other.x1, other.labelX - other.label.width / 2)..max(
                    other.x2, other.labelX + other.label.width / 2)
                if (labelSpan.start < bracketSpan.endInclusive && bracketSpan.start < labelSpan.endInclusive) {
                    foot = min(foot, other.top - clear)
                }
            }
            // The label's baseline sits a quarter line above the bracket ends, lifted by the
            // label's lead.
            placed += PlacedBracket(x1, x2, foot, label, centred, foot - text * 0.25 - label.lead)
        }
        return placed
    }

    private fun bracketNodes(placed: List<PlacedBracket>): Group {
        val foot = text * 0.25
        return Group("brackets",
            placed.flatMapIndexed { index, bracket ->
                val number = index + 1
                listOf(
                    Shape("bracket-$number", Path.polyline(listOf(bracket.x1 to bracket.y + foot,
                        bracket.x1 to bracket.y, bracket.x2 to bracket.y, bracket.x2 to bracket.y + foot)),
                        null, lineStroke),
                    bracket.label.node("bracket-label-$number", bracket.labelX, bracket.baseline, TextAnchor.Middle))
            })
    }

    fun nodes(settled: Settled, corner: Pair<Double, Double> = 0.0 to 0.0): List<Node> {
        val layout = settled.layout
        // The clip reaches past the plot by a multiple of the marker radius plus one line width,
        // so markers on the plot edge are drawn whole.
        val reach = style.markerPt / 2 * 1.5551203015562145 + style.linePt
        val data = Group("data", PointHalos(style).under(drawData(layout)),
            Rect(layout.plot.x - reach, layout.plot.y - reach,
                layout.plot.width + 2 * reach, layout.plot.height + 2 * reach))
        val axes = axes(settled, corner)
        return buildList {
            // Over group columns the axes are drawn on top of the data; over a value axis the data
            // is drawn on top of the axes.
            if (xAxis is NameAxis) { add(data); add(axes) } else { add(axes); add(data) }
            settled.brackets.takeIf { it.isNotEmpty() }?.let { add(bracketNodes(it)) }
            settled.legend?.let { add(legendNodes(it)) }
            settled.notes?.let { add(noteNodes(it)) }
        }
    }

    private fun axes(settled: Settled, corner: Pair<Double, Double>): Group {
        val layout = settled.layout
        val left = layout.plot.x; val bottom = layout.plot.bottom
        val x = left - style.axisOffsetPt; val y = bottom + style.axisOffsetPt
        // Square caps extend each line by half its width, so the two axis lines cover the corner
        // fully.
        val stroke = lineStroke.copy(cap = LineCap.Square)
        val nodes = mutableListOf<Node>()
        // The axes are drawn in one piece when their corner lies exactly on the box corner;
        // an offset axis leaves gaps and therefore is drawn from two lines.
        // With a zero place the x axis stops at the zero and starts again after a break.
        val broken = xAxis is ValueAxis && xAxis.zeroPlace
        if (style.axisOffsetPt == 0.0) {
            nodes += Shape("axis-lines", Path.polyline(
                listOf(x to layout.plot.y, x to y, (if (broken) layout.zeroEnd else layout.plot.right) to y)),
                null, stroke)
        } else {
            nodes += Line("axis-y-line", x, layout.plot.y, x, bottom, stroke)
            nodes += Line("axis-x-line", left, y, if (broken) layout.zeroEnd else layout.plot.right, y, stroke)
        }
        if (broken) {
            nodes += Line("axis-x-scale", layout.lineStart, y, layout.plot.right, y, stroke)
            val length = text * 0.35
            for ((index, xi) in listOf(layout.zeroEnd, layout.lineStart).withIndex()) {
                // Each break mark is a slash 0.7 lines tall and 0.28 lines wide, centred on the
                // end of one piece of the axis.
                nodes += Line("axis-break-${index + 1}", xi - length * 0.4, y + length,
                    xi + length * 0.4, y - length, lineStroke)
            }
        }
        val ticks = layout.ticks
        // A linear scale running through zero gets a zero line across the plot.
        if (ticks.scale.kind == ScaleKind.Linear && ticks.scale.min < 0.0 && ticks.scale.max > 0.0)
            nodes += Line("zero-line", layout.plot.x, layout.y(0.0), layout.plot.right, layout.y(0.0), lineStroke)

        val yNodes = mutableListOf<Node>()
        for (value in ticks.minor) yNodes += Line(null, x - style.minorTickPt, layout.y(value.toDouble()),
            x, layout.y(value.toDouble()), lineStroke)
        for (value in ticks.unnumbered) yNodes += Line(null, x - style.tickPt, layout.y(value.toDouble()),
            x, layout.y(value.toDouble()), lineStroke)
        for ((i, tick) in ticks.major.withIndex()) {
            val at = layout.y(tick.value)
            yNodes += Line(null, x - style.tickPt, at, x, at, lineStroke)
            // Putting the baseline half a cap height below the tick centres the digits on it.
            yNodes += settled.tickLabels[i].node(null, x - style.tickPt - gap, at + cap / 2, TextAnchor.End)
        }
        yTitleLabel?.let { label ->
            // The y title is centred on the plot but kept between the margins and below the corner.
            val half = label.width / 2
            val lowest = max(style.marginPt, corner.second) + half
            val highest = settled.height - style.marginPt - half
            // A title longer than the room between the margins is centred on the figure height
            // instead; settle warns about it.
            val center = if (lowest > highest) settled.height / 2
                else (layout.plot.y + layout.plot.height / 2).coerceIn(lowest, highest)
            // The rotated title stands left of the widest tick label, using the width recorded in
            // the insets.
            yNodes += label.node("axis-y-title", x - style.tickPt - gap - settled.insets.yLabels - titleGap - label.metrics.descent - label.lead, center, TextAnchor.Middle, -90.0)
        }
        nodes += Group("axis-y", yNodes)

        nodes += Group("axis-x", xNodes(settled, y))
        return Group("axes", nodes)
    }

    private fun xNodes(settled: Settled, y: Double): List<Node> {
        val layout = settled.layout
        val nodes = mutableListOf<Node>()
        // Below the x axis hang the tick labels or group names, beneath them the x title and the
        // table; the lower edge of the label area advances with every part.
        val labelsAt = y + style.tickPt + gap; var labelBottom = labelsAt
        when (xAxis) {
            is NameAxis -> {
                // Unrotated names share one baseline, set by the tallest of them.
                val nameBottom = names.maxOf { it.top }
                for ((index, name) in names.withIndex()) {
                    val x = layout.slotMiddle(index)
                    nodes += Line(null, x, y, x, y + style.tickPt, lineStroke)
                    nodes += if (settled.rotated) name.node("group-name-${index + 1}",
                        x + (cap - name.lead) / 2 * SIN45, labelsAt + cap * SIN45,
                        TextAnchor.End, -45.0)
                    else name.node("group-name-${index + 1}", x, labelsAt + nameBottom, TextAnchor.Middle)
                }
                labelBottom += if (settled.rotated) {
                    names.maxOf { (it.width + it.metrics.descent) * SIN45 + (cap + it.lead) * SIN45 }
                } else names.maxOf { it.height }
            }
            is ValueAxis -> {
                for (value in layout.xTicks.minor) nodes += Line(null,
                    layout.xAt(value.toDouble()), y, layout.xAt(value.toDouble()), y + style.minorTickPt, lineStroke)
                for (value in layout.xTicks.unnumbered) nodes += Line(null,
                    layout.xAt(value.toDouble()), y, layout.xAt(value.toDouble()), y + style.tickPt, lineStroke)
                val places = layout.xTicks.major.mapIndexed { i, tick ->
                    layout.xAt(tick.value) to settled.xTickLabels[i]
                }
                // The zero is not among the major ticks, so its tick and label are added here.
                val zero = if (xAxis.zeroPlace) listOf(layout.xAt(0.0) to label("0")) else emptyList()
                for ((position, tickLabel) in zero + places) {
                    nodes += Line(null, position, y, position, y + style.tickPt, lineStroke)
                    nodes += tickLabel.node(null, position, labelsAt + cap, TextAnchor.Middle)
                }
                // This matches the single line reserved for value labels in settle.
                labelBottom += cap + metrics.descent
            }
        }
        xTitleLabel?.let {
            nodes += it.node("axis-x-title", layout.plot.x + layout.plot.width / 2, labelBottom + titleGap + it.top,
                TextAnchor.Middle)
            labelBottom += titleGap + it.height
        }
        if (table != null) nodes += tableNodes(settled, labelBottom)
        return nodes
    }

    companion object {
        private val SIN45 = Strict.sin(PI / 4)

        /** Lines of text the plot is grown to, as far as the maximum height of the figure allows. */
        private const val AUTOMATIC_PLOT_LINES = 12

        /**
         * Share of the width beyond which the legend moves above the plot and the table shows
         * line samples instead of row names.
         */
        private const val LEGEND_SHARE = 0.3
    }
}
