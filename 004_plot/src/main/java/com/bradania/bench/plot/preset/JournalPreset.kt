package com.bradania.bench.plot.preset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire model for a journal preset.
 *
 * `derived_text_block_mm` and `house` are optional and default to `null` when absent.
 */
@Serializable
data class JournalPreset(
    val id: String,
    val name: String,
    @SerialName("widths_mm") val widthsMm: PresetWidths,
    @SerialName("min_width_mm") val minWidthMm: Sourced<Double>,
    @SerialName("max_height_mm") val maxHeightMm: Sourced<Double>,
    @SerialName("derived_text_block_mm") val derivedTextBlockMm: TextBlock? = null,
    val font: PresetFont,
    @SerialName("font_embed") val fontEmbed: Sourced<String>,
    @SerialName("line_min_pt") val lineMinPt: Sourced<Double>,
    @SerialName("line_max_pt") val lineMaxPt: Sourced<Double>,
    @SerialName("symbol_min_pt") val symbolMinPt: Sourced<Double>,
    @SerialName("minor_ticks") val minorTicks: Sourced<Boolean>,
    val dpi: PresetDpi,
    @SerialName("color_mode") val colorMode: Sourced<String>,
    val formats: Sourced<List<String>>,
    @SerialName("panel_label") val panelLabel: PanelLabelRule,
    @SerialName("source_data") val sourceData: Sourced<String>,
    val house: HouseOverride? = null,
)
