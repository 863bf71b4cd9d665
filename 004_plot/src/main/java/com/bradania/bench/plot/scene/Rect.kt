package com.bradania.bench.plot.scene

/** A rectangle in pt: top-left corner ([x], [y]) and its size. */
data class Rect(val x: Double, val y: Double, val width: Double, val height: Double) {
    val right: Double get() = x + width
    val bottom: Double get() = y + height
}
