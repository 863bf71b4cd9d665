/*
 * Holds a set of preset values as one kotlinx serializable record, each wrapped in Sourced and
 * read from or written to a fixed snake_case key.
 */
package com.bradania.bench.plot.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so decoding fails unless every key is present. The
 * SerialName strings, not the Kotlin names, set the stored keys, so editing one breaks reading
 * data written with the old key.
 */
@Serializable
data class HouseDefaults(
    @SerialName("text_pt") val textPt: Sourced<Double>,
    @SerialName("line_pt") val linePt: Sourced<Double>,
    @SerialName("tick_pt") val tickPt: Sourced<Double>,
    @SerialName("minor_tick_pt") val minorTickPt: Sourced<Double>,
    @SerialName("marker_pt") val markerPt: Sourced<Double>,
    @SerialName("marker_edge_pt") val markerEdgePt: Sourced<Double>,
    @SerialName("marker_halo_pt") val markerHaloPt: Sourced<Double>,
    @SerialName("minor_ticks") val minorTicks: Sourced<Boolean>,
    @SerialName("axis_offset_pt") val axisOffsetPt: Sourced<Double>,
    @SerialName("height_ratio") val heightRatio: Sourced<Double>,
    @SerialName("raster_dpi") val rasterDpi: Sourced<Int>,
    @SerialName("margin_pt") val marginPt: Sourced<Double>,
    @SerialName("panel_gap_pt") val panelGapPt: Sourced<Double>,
    @SerialName("panel_case") val panelCase: Sourced<String>,
    @SerialName("panel_bold") val panelBold: Sourced<Boolean>,
)
