package com.bradania.bench.plot.preset

import kotlinx.serialization.Serializable

/**
 * 各分类的分辨率（DPI），每项都带有来源信息。
 */
@Serializable
data class PresetDpi(
    /** Line（矢量线）分类的 DPI */
    val line: Sourced<Int>,
    /** Halftone（半色划线）分类的 DPI */
    val halftone: Sourced<Int>,
    /** Combination（组合/混合）分类的 DPI */
    val combination: Sourced<Int>,
    /** BW（全黑白）分类的 DPI */
    val bw: Sourced<Int>,
    /** Grayscale（全灰度）分类的 DPI */
    val grayscale: Sourced<Int>,
    /** Color（全彩）分类的 DPI */
    val color: Sourced<Int>
)
