/*
 * Builds the plot's Frame by first validating series names, point values and fits, then computing
 * x and y extents from the visible points plus every fit's sample coordinates. Each series gets a
 * look by index, and the Frame receives closures that place markers and curves once a layout
 * exists.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.text.FontSet

/**  Assemble a measured scatter plot, optionally with per-series fitted curves, as a [Frame]. */
object Xy {
  internal fun frame(spec: XySpec, style: FigureStyle, fonts: FontSet) = run {
    checkNames("series", spec.series.map { it.key to it.label })
    spec.series.forEach { s ->
      val what = "series \"${s.key}\""
      checkValues(what, s.points.flatMap { listOf(it.x, it.y) })
      checkFit("series \"${s.key}\"", s.fit)
    }
    // With points hidden, markers is empty: extents come from fits alone, the hidden count is zero
    // and no marker ink is reported.
    val markers = if (spec.showPoints) spec.series.flatMap { it.points } else emptyList()
    val fits = spec.series.map { it.fit }
    // Series without a fit add nothing here, so a spec with no fits and hidden points yields
    // extents of empty lists.
    val xv = markers.map { it.x } + fits.flatMap { f -> f?.xs() ?: emptyList() }
    val yv = markers.map { it.y } + fits.flatMap { f -> f?.ys() ?: emptyList() }
    val xe = wholeExtent(listOf(extent(xv)))
    val yaxis = wholeExtent(listOf(extent(yv)))
    val looks = spec.series.mapIndexed { i, s -> SeriesLook(i, s.color, style) }

    Frame(
      style = style,
      fonts = fonts,
      title = spec.title,
      xTitle = spec.xAxis.title,
      yAxis = spec.yAxis,
      yExtent = yaxis,
      includeZero = nearZero(yaxis.start, yaxis.endInclusive),
      xAxis = ValueAxis(spec.xAxis, xe, nearZero(xe.start, xe.endInclusive)),
      legend = seriesLegend(spec.series.map { it.label }, looks) { i, look ->
        if (spec.series[i].fit == null) look.dot
        else Sample.Stretch(look.line, if (spec.showPoints) look.dot else null)
      },
      notes = spec.notes,
      inked = { layout -> markers.map { layout.xAt(it.x) to layout.y(it.y) } + fitInk(fits, layout) },
      hidden = { markers.count { p -> !it.shows(p.x, p.y) } },
      drawData = { layout ->
        val curves = fitNodes(looks.zip(fits), layout, style)
        val points =
          if (!spec.showPoints) emptyList()
          else spec.series.mapIndexed { i, s ->
            Group(
              "series-${i + 1}-points",
              s.points.map {
                // looks was built with mapIndexed over spec.series, so looks[i] is always this
                // series' look.
                looks[i].dot.marker(layout.xAt(it.x), layout.y(it.y), style)
              },
            )
          }
        curves + points
      },
    )
  }
}

/**
 * Fewer than two labels gives no legend, since one series needs none; otherwise looks must be at
 * least as long as labels.
 */
internal fun seriesLegend(
  labels: List<String>,
  looks: List<SeriesLook>,
  sample: (Int, SeriesLook) -> Sample,
): List<LegendEntry> =
  if (labels.size < 2) emptyList() else labels.mapIndexed { i, l -> LegendEntry(l, sample(i, looks[i])) }
