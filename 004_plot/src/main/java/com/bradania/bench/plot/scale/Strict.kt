/*
 * Each function forwards its arguments unchanged to the same-named StrictMath method (ln to log).
 */
package com.bradania.bench.plot.scale

/**
 * [StrictMath] wrappers, whose results are bit-identical across platforms.
 */
internal object Strict {
    fun log10(x: Double): Double = StrictMath.log10(x)
    /**
     * AxisScale divides this by ln 2 for Log2 axes.
     */
    fun ln(x: Double): Double = StrictMath.log(x)
    fun exp(x: Double): Double = StrictMath.exp(x)
    fun pow(x: Double, y: Double): Double = StrictMath.pow(x, y)
    fun sin(x: Double): Double = StrictMath.sin(x)
    fun cos(x: Double): Double = StrictMath.cos(x)
}
