package com.bradania.bench.plot.figure

/**
 * The result of handing a row's panels their widths: where each panel begins
 * ([offsets]) and whether the widths had to be shrunk to fit ([squeezed]).
 */
internal class Placed(val offsets: List<Double>, val squeezed: Boolean)
