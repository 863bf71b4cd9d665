/*
 * Holds a serializable panel-label rule of Sourced case, bold and size, with size stored under
 * size_pt.
 */
package com.bradania.bench.plot.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PanelLabelRule(
    val case: Sourced<String>,
    val bold: Sourced<Boolean>,
    @SerialName("size_pt") val sizePt: Sourced<Double>,
)
