/*
 * Serializable holder pairing a list of KmCurve values with confidence, exclusion and method
 * fields.
 */
package com.bradania.bench.stats

import kotlinx.serialization.Serializable

@Serializable
data class KaplanMeierResult(
    val curves: List<KmCurve>,
    val confidence: Double,
    val excluded: Int,
    val timesMerged: Int,
    val method: String,
) {
    companion object {
        /**
         * The method field is a plain String, so nothing forces it to match this constant.
         */
        const val METHOD = "greenwood_log"
    }
}
