package com.bradania.bench.plot.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 房规覆盖：可选的文字字号（pt）及其来源 */
@Serializable
data class HouseOverride(
    @SerialName("text_pt") val textPt: Sourced<Double>? = null,
)
