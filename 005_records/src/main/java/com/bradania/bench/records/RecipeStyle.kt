package com.bradania.bench.records

/** The editor's style picks — the recipe's `style` object. */
data class RecipeStyle(
    val preset: String,
    /** Journal column width the figure is sized to ([FigureWidth]). */
    val width: FigureWidth,
    /** Custom figure width in millimetres — the "width (mm)" control. */
    val widthMm: Double?,
    /** Custom figure height in millimetres — the "height (mm)" control. */
    val heightMm: Double?,
    val palette: Palette,
    /** Pinned per-group colors (group name → color) — the recipe's `style.colors` map; empty = no
     *  pins. */
    val colors: Map<String, String>,
    val showPoints: Boolean,
    /** Data-point marker diameter in points (`style.point_size`); null = the theme default. */
    val pointSizePt: Double?,
    val colorBy: ColorBy,
    val bar: Boolean,
    val shape: BoxShape,
    val whiskers: Whiskers,
    val view: XyView,
    val censorMarks: Boolean,
    val atRisk: Boolean,
    val survivalInPercent: Boolean,
    val band: Band,
    val showNotes: Boolean,
    val font: RecipeFont,
    val x: RecipeAxis,
    val y: RecipeAxis,
)
