package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * Resultado de un contraste entre dos celdas: diferencia [diff], su error estándar [se],
 * estadístico [t], p sin ajustar [pValue], p ajustado [pAdjusted] e intervalo de confianza
 * [[ciLow], [ciHigh]].
 */
@Serializable
data class CellComparison(
    val first: CellRef,
    val second: CellRef,
    val diff: Double,
    val se: Double,
    val t: Double,
    val pValue: Double,
    val pAdjusted: Double,
    val ciLow: Double,
    val ciHigh: Double,
)
