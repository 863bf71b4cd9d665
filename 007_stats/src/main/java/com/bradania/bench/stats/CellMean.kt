package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/** Media (con su tamaño de muestra [n]) de una celda etiquetada por [a] × [b]. */
@Serializable
data class CellMean(val a: String, val b: String, val n: Int, val mean: Double)
