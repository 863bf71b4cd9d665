/*
 * Describes a preset's font settings as a kotlinx.serialization record, mapping snake_case keys
 * such as min_pt onto camelCase properties.
 */
package com.bradania.bench.plot.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialization plugin needs a serializer for Sourced, since every property is wrapped in it.
 */
@Serializable
data class PresetFont(
    @SerialName("family_preference") val familyPreference: Sourced<List<String>>,
    @SerialName("family_only")       val familyOnly: Sourced<Boolean>,
    @SerialName("min_pt")            val minPt: Sourced<Double>,
    @SerialName("max_pt")            val maxPt: Sourced<Double>,
    @SerialName("default_pt")        val defaultPt: Sourced<Double>,
)
