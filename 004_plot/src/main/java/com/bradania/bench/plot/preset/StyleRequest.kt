package com.bradania.bench.plot.preset

import com.bradania.bench.plot.scene.Palette

/** Style options for rendering a figure from a preset. */
public data class StyleRequest(
    val preset: String = "nature",
    val width: WidthOption = WidthOption.Single,
    /** Optional width override (mm). */
    val widthMm: Double? = null,
    /** Optional height (mm). */
    val heightMm: Double? = null,
    /** Optional font family override. */
    val fontFamily: String? = null,
    /** Optional font size override (pt). */
    val fontSizePt: Double? = null,
    /** Optional point size override (pt). */
    val pointSizePt: Double? = null,
    /** The data palette; defaults to Okabe–Ito. */
    val palette: Palette = Palette.okabeIto,
    /** Whether to draw offset axes. */
    val offsetAxes: Boolean = false,
)
