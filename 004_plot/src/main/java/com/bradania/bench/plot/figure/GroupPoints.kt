package com.bradania.bench.plot.figure

import com.bradania.bench.plot.scene.Color

/**
 * A named set of points.
 *
 * @property subjects optional subject per point, parallel to [values].
 */
data class GroupPoints(
  val key: String,
  val label: String,
  val values: List<Double>,
  val subjects: List<String>? = null,
  val color: Color? = null,
)
