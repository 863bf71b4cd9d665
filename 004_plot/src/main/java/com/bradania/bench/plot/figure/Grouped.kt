/*
 * Builds the drawing frame for a grouped figure. It first checks condition and group names, cell
 * counts, values, summaries and brackets, and stops through invalid or fail on bad input. Columns
 * run condition-major, with one column per group inside each condition, and that order sets
 * extents, bracket indices, looks and element ids. The returned Frame holds lambdas that later
 * count points outside the scale and draw each non-null cell against a layout.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.text.FontSet
import kotlin.math.min

/**
 * The frame for figures whose values are grouped by condition, with one column
 * per group inside each condition's slot.
 */
object Grouped {
  internal fun frame(spec: GroupedSpec, style: FigureStyle, fonts: FontSet, warnings: MutableList<Warning>): Frame {
    checkNames("condition", spec.conditions.map { it.key to it.label })
    checkNames("group", spec.groups.map { it.key to it.label })

    // Cells are indexed by condition position, so each group needs exactly one cell per condition;
    // a null cell is allowed and leaves that column empty.
    for (group in spec.groups) {
      if (group.cells.size != spec.conditions.size) {
        invalid("group \"${group.key}\" has ${group.cells.size} cells for ${spec.conditions.size} conditions")
      }
      group.cells.forEachIndexed { c, cell ->
        val where = "group \"${group.key}\" in \"${spec.conditions[c].key}\""
        checkValues(where, cell?.values.orEmpty())
        checkSummary(group.key, cell?.summary)
      }
    }

    // Only non-null cells are kept; this list feeds the nothing-drawn check and the hidden-point
    // count.
    val cells = spec.groups.flatMap { group -> group.cells.filterNotNull() }
    if (!spec.showPoints && cells.all { it.summary == null }) {
      invalid("the points are hidden and no cell has a centre: nothing would be drawn")
    }

    val seriesCount = spec.groups.size
    // One column per condition and group, conditions outermost.
    val columns = spec.conditions.flatMapIndexed { c, condition ->
      spec.groups.map { group -> CellKey(condition.key, group.key) to group.cells[c] }
    }
    // Points count toward a column's extent only when they are shown, plus whatever the summary
    // draws; a null cell gives a null extent.
    val extents = columns.map { (_, cell) ->
      cell?.let { extent((if (spec.showPoints) it.values else emptyList()) + it.summary.drawn()) }
    }
    // A bracket must join two different columns and carry a non-blank label; its endpoints become
    // column indices.
    val brackets = spec.brackets.map { bracket ->
      if (bracket.from == bracket.to) {
        invalid("a bracket compares \"${bracket.from.group}\" in \"${bracket.from.condition}\" with itself")
      }
      if (bracket.label.isBlank()) invalid("a bracket in \"${bracket.from.condition}\" has no label")
      ColumnBracket(column(columns, bracket.from), column(columns, bracket.to), bracket.label)
    }
    val looks = spec.groups.mapIndexed { g, group -> SeriesLook(g, group.color, style) }

    return Frame(
      style = style,
      fonts = fonts,
      title = spec.title,
      xTitle = spec.xTitle,
      yAxis = spec.yAxis,
      yExtent = wholeExtent(extents),
      includeZero = true,
      xAxis = NameAxis(spec.conditions.map { it.label }, seriesCount, extents, brackets),
      legend = seriesLegend(spec.groups.map { it.label }, looks) { _, look ->
        if (spec.bar) Sample.Swatch(barFill(look.color)) else look.dot
      },
      hidden = { layout ->
        if (!spec.showPoints) 0 else cells.sumOf { cell ->
          cell.values.count { value -> !layout.ticks.scale.contains(value) }
        }
      },
      drawData = { layout ->
        val casing = min(layout.slot * 0.42, style.textPt * 2.6)
        columns.mapIndexedNotNull { index, (key, cell) ->
          cell ?: return@mapIndexedNotNull null
          // Ids are one-based condition then group; with 3 groups, index 4 gives 4/3+1=2 and
          // 4%3+1=2, so "cell-2-2".
          val base = "cell-${index / seriesCount + 1}-${index % seriesCount + 1}"
          // Columns cycle through the groups inside each condition, so the remainder picks the
          // group's look.
          val look = looks[index % seriesCount]
          Group(
            base,
            ColumnScatter.columnNodes(
              base, layout, index, casing, look.color,
              ScatterGroup(GroupPoints(key.group, key.group, cell.values), cell.summary),
              spec.bar, style,
            ) {
              // Point nodes are built only when points are shown; otherwise the column gets no
              // scatter.
              if (!spec.showPoints) null else pointNodes(
                base, layout, index, "${key.condition}/${key.group}", cell.values,
                spec.placement, style, warnings,
              ) { _, x, y -> look.dot.marker(x, y, style) }
            },
          )
        }
      },
    )
  }

  /**
   * Returns the first column whose key matches; a key missing from the figure fails with
   * UnknownGroup.
   */
  private fun column(columns: List<Pair<CellKey, GroupedCell?>>, key: CellKey): Int {
    val index = columns.indexOfFirst { it.first == key }
    if (index < 0) fail(
      PlotException.Reason.UnknownGroup,
      "a bracket names \"${key.group}\" in \"${key.condition}\", which is not in the figure",
    )
    return index
  }
}
