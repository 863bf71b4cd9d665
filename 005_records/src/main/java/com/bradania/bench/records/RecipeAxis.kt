/*
 * Holds one axis's title, scale, bounds and tick spacing.
 */
package com.bradania.bench.records

data class RecipeAxis(
    val title: String?,
    val scale: AxisScale,
    val min: Double?,
    val max: Double?,
    val ticksEvery: Double? = null,
)
