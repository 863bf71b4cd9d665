/*
 * Turns a box, violin or box-and-violin spec into a plot frame with one column per group. `frame`
 * validates each group and its optional quartiles and computes per-group value extents. It then
 * hands `Frame` callbacks that, once a layout exists, build each column through `group`. `group`
 * decides which layers a column gets and adds them in paint order: violin, box fill, points or
 * outliers, box lines, then violin quartile lines. `Violin` estimates a density on
 * scale-transformed values and scales it so its peak reaches a given half width.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.LineCap
import com.bradania.bench.plot.scene.LineJoin
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Rect
import com.bradania.bench.plot.scene.RectNode
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.text.FontSet
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.math.min

/**
 * A box, violin, or box-and-violin figure, one column per group.
 */
object BoxViolin {
  /** The outline is sampled this many steps along the data range. */
  private const val OUTLINE_STEPS = 96

  /** A violin needs at least this many values. */
  private const val VIOLIN_MIN_VALUES = 3

  fun draw(spec: BoxViolinSpec, style: FigureStyle, fonts: FontSet): Figure = Figures.draw(spec, style, fonts)

  internal fun frame(
    spec: BoxViolinSpec,
    style: FigureStyle,
    fonts: FontSet,
    warnings: MutableList<Warning>,
  ): Frame {
    // This list keeps the order of `spec.groups`, so an index here names the same group in `look`,
    // `extents` and `drawData`.
    val groups = spec.groups.map { it.points }
    checkGroups(groups)
    // Quartiles are optional; only groups that supply them are checked.
    spec.groups.forEach { group -> group.quartiles?.let { check(group.points, it) } }

    val look = PointLook(style, groups, spec.colorBy)
    // One extent per group; these feed both the whole y extent and the x axis brackets and ink.
    val extents = groups.map { extent(it.values) }
    return Frame(
      style = style,
      fonts = fonts,
      title = spec.title,
      xTitle = spec.xTitle,
      yAxis = spec.yAxis,
      yExtent = wholeExtent(extents),
      includeZero = false,
      xAxis = NameAxis(groups.map { it.label }, extents = extents, brackets = columnBrackets(spec.brackets, groups.map { it.key })),
      legend = if (spec.showPoints) look.legend() else emptyList(),
      notes = spec.notes,
      inked = { layout -> columnInk(layout, extents) },
      hidden = { layout ->
        groups.sumOf { group ->
          group.values.count { value -> value !in layout.ticks.scale }
        }
      },
      drawData = { layout ->
        spec.groups.mapIndexed { index, group ->
          Group("group-${index + 1}", group(layout, index, group, spec, look, style, warnings))
        }
      },
    )
  }

  private fun check(points: GroupPoints, quartiles: Quartiles) {
    // Checked first because `min()` and `max()` below throw on an empty list.
    if (points.values.isEmpty()) fail(PlotException.Reason.InvalidSpec, "group \"${points.key}\" has quartiles but no values")
    val anchors = listOf(
      points.values.min(),
      quartiles.q1,
      quartiles.median,
      quartiles.q3,
      points.values.max(),
    )
    // Passes only when all five anchors are finite and non-decreasing. For example, values 1..9
    // with q1 3, median 5 and q3 7 pass, but q1 0 fails because the minimum 1 exceeds it.
    if (anchors.none { !it.isFinite() } && anchors.zipWithNext().none { (lower, higher) -> lower > higher }) return
    fail(PlotException.Reason.InvalidSpec, "group \"${points.key}\"'s quartiles do not belong to its values")
  }

  private fun group(
    layout: PlotLayout,
    index: Int,
    group: BoxGroup,
    spec: BoxViolinSpec,
    look: PointLook,
    style: FigureStyle,
    warnings: MutableList<Warning>,
  ): List<Node> {
    val x = layout.x(index)
    val color = look.groupColor(index)
    val quartiles = group.quartiles
    // A Box shape never gets a violin. A group with fewer than three values or only one distinct
    // value, such as [2, 2, 2], gets a warning and no violin. Otherwise the violin half width is
    // `min(slot * 0.42, textPt * 4.2)`.
    val violin = when {
      spec.shape == BoxShape.Box -> null
      group.points.values.size < VIOLIN_MIN_VALUES || group.points.values.distinct().size < 2 -> {
        warnings.add(
          Warning(
            "too_few_for_violin",
            "A violin needs at least $VIOLIN_MIN_VALUES values that are not all the same; " +
              "the other groups show their points only.",
          ),
        )
        null
      }
      else -> Violin(layout, x, group.points.values, min(layout.slot * 0.42, style.textPt * 4.2))
    }

    val maxHalf = ColumnScatter.halfWidth(layout, style)
    val id = "group-${index + 1}"
    return buildList {
      violin?.let {
        add(
          Shape(
            "$id-violin",
            it.outline(),
            color.tint(0.35),
            Stroke(color.shade(0.4), style.linePt, join = LineJoin.Round),
          ),
        )
      }

      // In BoxViolin the box is narrowed to sit inside the violin. For example, maxHalf 20 and
      // textPt 10 give `min(6, 8) = 6`.
      val half = when (spec.shape) {
        BoxShape.BoxViolin -> min(maxHalf * 0.3, style.textPt * 0.8)
        else -> maxHalf
      }
      val fill = if (spec.shape == BoxShape.BoxViolin) Color.white else color.tint(0.35)
      // Box lines are drawn only when quartiles exist and the shape is Box or BoxViolin.
      val lineWork = quartiles != null && spec.shape != BoxShape.Violin

      // The fill goes down before the points, so the points land on top.
      val box = quartiles != null && lineWork
      if (quartiles != null && box) add(RectNode("$id-box-fill", boxRect(layout, x, half, quartiles), fill, null))

      // `whiskers` is null without quartiles. The `!!` uses below run only when `box` or
      // `lineWork` is true, and both require quartiles.
      val whiskers = quartiles?.let { whiskerEnds(group.points.values, it, spec.whiskers) }
      when {
        // The first matching case wins. Shown points draw every value. Otherwise a box draws only
        // the values beyond the whiskers. A column with neither a box nor a violin still shows its
        // points.
        spec.showPoints -> add(groupPoints(id, layout, index, group, spec, style, warnings, look))
        box -> {
          // `withIndex` keeps each value's position in the group, so an outlier marker is styled
          // as that same point would be.
          val outside = group.points.values.withIndex().filter { (_, value) -> value < whiskers!!.start || value > whiskers.endInclusive }
          if (outside.isNotEmpty()) {
            add(Group("$id-outliers", outside.map { (n, value) -> look.marker(index, n, x, layout.y(value)) }))
          }
        }
        violin == null -> add(groupPoints(id, layout, index, group, spec, style, warnings, look))
      }

      // Added after the points so the box outline, whiskers and median draw over them.
      if (quartiles != null && lineWork) {
        add(boxLines(id, layout, x, half, quartiles, whiskers!!, style))
      }
      // Only the plain Violin shape draws quartile lines across the violin.
      if (quartiles != null && violin != null && spec.shape == BoxShape.Violin) {
        add(quartileLines(id, layout, x, violin, quartiles, style))
      }
    }
  }

  /**
   * Screen y falls as values rise, so q3 gives the top edge and `y(q1) - top` is the height.
   */
  private fun boxRect(layout: PlotLayout, x: Double, half: Double, quartiles: Quartiles): Rect {
    val top = layout.y(quartiles.q3)
    return Rect(x - half, top, 2 * half, layout.y(quartiles.q1) - top)
  }

  /**
   * The whisker span, computed on the group's values.
   */
  internal fun whiskerEnds(
    values: List<Double>,
    quartiles: Quartiles,
    whiskers: Whiskers,
  ): ClosedFloatingPointRange<Double> {
    // MinMax whiskers span every value.
    if (whiskers == Whiskers.MinMax) return values.min()..values.max()
    // Values within 1.5 interquartile ranges of the box are kept. With q1 2 and q3 6 the fence is
    // 6, so of [1, 3, 5, 20] the value 20 is dropped.
    val fence = 1.5 * (quartiles.q3 - quartiles.q1)
    val inside = values.filter { it >= quartiles.q1 - fence && it <= quartiles.q3 + fence }
    // Each end is clamped so it never falls inside the box. In the example above the top becomes
    // `max(5, 6) = 6`, which is q3.
    return minOf(inside.minOrNull() ?: quartiles.q1, quartiles.q1)..maxOf(inside.maxOrNull() ?: quartiles.q3, quartiles.q3)
  }

  private fun boxLines(
    id: String,
    layout: PlotLayout,
    x: Double,
    half: Double,
    quartiles: Quartiles,
    whiskers: ClosedFloatingPointRange<Double>,
    style: FigureStyle,
  ): Group {
    val stroke = Stroke(Color.black, style.linePt)
    val capHalf = half * 0.5
    fun lines(end: Double, edge: Double): List<Node> = buildList {
      // When a whisker end equals the box edge, as in the q3 example above, no whisker or cap is
      // drawn.
      if (end == edge) return@buildList
      add(Line(null, x, layout.y(edge), x, layout.y(end), stroke))
      add(Line(null, x - capHalf, layout.y(end), x + capHalf, layout.y(end), stroke))
    }
    return Group(
      "$id-box-lines",
      buildList {
        // The upper whisker grows from q3 and the lower from q1.
        addAll(lines(whiskers.endInclusive, quartiles.q3))
        addAll(lines(whiskers.start, quartiles.q1))
        add(RectNode("$id-box", boxRect(layout, x, half, quartiles), null, stroke))
        val median = layout.y(quartiles.median)
        add(Line("$id-median", x - half, median, x + half, median, stroke.copy(widthPt = curvePt(style))))
      },
    )
  }

  /** The violin draws its own quartile lines: they sit at the violin's width at each height. */
  private fun quartileLines(
    id: String,
    layout: PlotLayout,
    x: Double,
    violin: Violin,
    quartiles: Quartiles,
    style: FigureStyle,
  ): Group {
    val stroke = Stroke(Color.black, style.linePt)
    // The dash pattern is three line widths on and two off.
    val dash = stroke.copy(dash = listOf(style.linePt * 3, style.linePt * 2))
    fun line(name: String, value: Double, lineStroke: Stroke): Line {
      // The half width is taken at each value, so each line ends on the violin outline.
      val width = violin.halfWidthAt(value)
      return Line("$id-$name", x - width, layout.y(value), x + width, layout.y(value), lineStroke)
    }
    return Group(
      "$id-quartiles",
      listOf(
        line("q1", quartiles.q1, dash),
        line("q3", quartiles.q3, dash),
        line("median", quartiles.median, stroke.copy(widthPt = curvePt(style), cap = LineCap.Butt)),
      ),
    )
  }

  /**
   * Placement is left to `pointNodes`, while `look` supplies each marker from the group index and
   * the point's position.
   */
  private fun groupPoints(
    id: String,
    layout: PlotLayout,
    index: Int,
    group: BoxGroup,
    spec: BoxViolinSpec,
    style: FigureStyle,
    warnings: MutableList<Warning>,
    look: PointLook,
  ): Group = pointNodes(id, layout, index, group.points.key, group.points.values, spec.placement, style, warnings) { n, px, py ->
    look.marker(index, n, px, py)
  }

  /**
   * The violin outline and the width it has at any height.
   *
   * Densities are estimated on the scale-transformed values and sampled along the data range.
   */
  private class Violin(
    private val layout: PlotLayout,
    private val x: Double,
    values: List<Double>,
    private val maxHalf: Double,
  ) {
    private val scale = layout.ticks.scale
    /**
     * The density is estimated on transformed values, so the shape follows the axis scale.
     */
    private val t = DoubleArray(values.size) { scale.transform(values[it]) }
    private val kde = Kde(t)
    /**
     * There are `OUTLINE_STEPS + 1` evenly spaced samples from the lowest to the highest
     * transformed value. The last is set to exactly `hi` so rounding cannot stop short of it.
     */
    private val grid = run {
      val lo = t.min()
      val hi = t.max()
      List(OUTLINE_STEPS + 1) { if (it == OUTLINE_STEPS) hi else lo + (hi - lo) * it / OUTLINE_STEPS }
    }
    /**
     * Densities are sampled once. The peak maps to `maxHalf`, so a density of half the peak with
     * maxHalf 30 gives a half width of 15.
     */
    private val densities = grid.map { kde.density(it) }
    private val peak = densities.max()

    private fun half(density: Double): Double = maxHalf * density / peak

    /** The width of the violin at a data value, never wider than its widest point. */
    fun halfWidthAt(value: Double): Double = min(maxHalf, half(kde.density(scale.transform(value))))

    fun outline(): Path {
      // Each sample is placed by its fraction of the transformed range, measured up from the
      // plot's bottom.
      val ys = grid.map { layout.plot.bottom - scale.fractionOfTransformed(it) * layout.plot.height }
      val right = grid.indices.map { n -> x + half(densities[n]) to ys[n] }
      // The right edge runs along the grid and the left edge returns in reverse, closing one
      // polygon.
      return Path.polyline(right + grid.indices.reversed().map { n -> x - half(densities[n]) to ys[n] }, closed = true)
    }
  }
}
