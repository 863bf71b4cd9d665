/*
 * Holds a sheet's width, height and height cap, plus minimum insets and a corner pair defaulting
 * to (0, 0).
 */
package com.bradania.bench.plot.figure

class Sheet(val width: Double, val height: Double, val maxHeight: Double,
            val atLeast: Insets = Insets(), val corner: Pair<Double, Double> = 0.0 to 0.0)
