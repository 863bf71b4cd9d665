package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/** One KM table row at `time`: `nRisk` is the risk set just before `time`,
 *  `nEvent` the events, `nCensor` the censors also at `time`, `surv` the
 *  product-limit estimate. */
@Serializable
data class KmStep(val time: Double, val nRisk: Int, val nEvent: Int, val nCensor: Int, val surv: Double, val stdErr: Double?, val lower: Double?, val upper: Double?)
