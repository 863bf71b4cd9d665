package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * A pair of cell ids.
 */
@Serializable
data class CellRef(val a: String, val b: String)
