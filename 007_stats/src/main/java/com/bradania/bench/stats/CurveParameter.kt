package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/** One fitted curve parameter. [se] is null rather than 0 when there is
 *  no standard error for it. */
@Serializable
public data class CurveParameter(
    val estimate: Double,
    val se: Double?,
)
