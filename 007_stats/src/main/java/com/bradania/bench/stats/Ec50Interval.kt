package com.bradania.bench.stats

import kotlinx.serialization.Serializable

/**
 * An EC50 interval. [low]/[high] are null when a bound cannot be established;
 * [lowNote]/[highNote] say why.
 */
@Serializable
data class Ec50Interval(
    val method: String,
    val confidence: Double,
    val low: Double?,
    val high: Double?,
    val lowNote: String?,
    val highNote: String?,
) {
    /**
     * Plain string constants; method and the note fields are Strings, so these values serialize as
     * written.
     */
    companion object {
        const val PROFILE = "profile_likelihood"
        const val WALD_LOG = "wald_log"
        const val NOT_BOUNDED = "not_bounded"
        const val STEP_AT_DOSE = "step_at_dose"
    }
}
