package com.bradania.bench.scripts

/** The room around a plot on its page, in inches. */
internal class Margins(val bottom: Double, val left: Double, val top: Double, val right: Double)
