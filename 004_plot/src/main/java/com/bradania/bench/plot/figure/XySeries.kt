package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

/**
 * One measured sequence of an [XySpec]: its [points] are drawn when [XySpec.showPoints] is set, and
 * the optional [fit] is rendered as a curve over them.
 */
public data class XySeries(
  val key: String,
  val label: String,
  val points: List<XyPoint>,
  val fit: FittedCurve? = null,
  val color: Color? = null,
)
