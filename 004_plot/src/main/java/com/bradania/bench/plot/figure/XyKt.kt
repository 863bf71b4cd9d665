@file:JvmName("XyKt")

package com.bradania.bench.plot.figure

/**
 * Fewer than two labels yield no legend entries at all.
 */
internal fun seriesLegend(
  labels: List<String>,
  looks: List<SeriesLook>,
  sample: (Int, SeriesLook) -> Sample,
): List<LegendEntry> =
  if (labels.size < 2) emptyList() else labels.mapIndexed { i, l -> LegendEntry(l, sample(i, looks[i])) }
