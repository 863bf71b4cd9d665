/*
 * A dose and its response, marking a series' EC50.
 */
package com.bradania.bench.plot.figure

data class Ec50Mark(val dose: Double, val response: Double)
