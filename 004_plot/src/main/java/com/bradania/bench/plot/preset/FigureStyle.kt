package com.bradania.bench.plot.preset

import com.bradania.bench.plot.PlotException.Reason.InvalidSpec
import com.bradania.bench.plot.PlotException.Reason.NoPresetWidth
import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.scene.Palette
import com.bradania.bench.plot.text.FontFace
import com.bradania.bench.plot.text.FontSet
import kotlin.math.max
import kotlin.math.min

/** The size and look of one figure — its width, its height, and how big things are. */
data class FigureStyle(
    val preset: JournalPreset,
    /** The drawing area's size in points (1 mm is 72/25.4 pt). */
    val widthPt: Double,
    val heightPt: Double,
    val maxHeightPt: Double,
    val heightGiven: Boolean,
    /** Used to make a default height when none is given. */
    val heightRatio: Double,
    val fontFamily: String,
    val textPt: Double,
    /** The smallest the text may shrink to, in points — set by the journal's rules. */
    val minTextPt: Double,
    val linePt: Double,
    val tickPt: Double,
    val minorTickPt: Double,
    val markerPt: Double,
    val markerEdgePt: Double?,
    val markerHaloPt: Double,
    val minorTicks: Boolean,
    val axisOffsetPt: Double,
    /** The house style's axis offset; [forPanel] uses it for [axisOffsetPt] when a panel offsets its axes. */
    internal val houseAxisOffsetPt: Double,
    val marginPt: Double,
    /** The gap between panels in a board, in points. */
    val panelGapPt: Double,
    val panelLetters: PanelLetters,
    val palette: Palette,
    val rasterDpi: Int,
    val warnings: List<Warning>,
) {
    /**
     * The same figure seen from one panel of a multi-panel board.
     * A panel may bring its own palette, point size and axis offset; whatever it leaves out is kept from the figure.
     */
    fun forPanel(
        palette: Palette? = null,
        pointSizePt: Double? = null,
        offsetAxes: Boolean? = null,
    ): FigureStyle = copy(
        markerPt = pointSizePt ?: markerPt,
        axisOffsetPt = if (offsetAxes ?: (axisOffsetPt > 0.0)) houseAxisOffsetPt else 0.0,
        palette = palette ?: this.palette,
        warnings = warnings + if (pointSizePt == null) emptyList() else pointWarnings(preset, pointSizePt),
    )

    /**
     * Warnings about the fonts once [fonts] is known.
     * [used] is a list of the fonts the figure was drawn with, which allows to check which font is missing characters or symbols.
     */
    fun fontWarnings(fonts: FontSet, used: List<FontFace> = emptyList()): List<Warning> = buildList {
        // With no second font, `second?.regular` is null and never equals a used face, so nothing
        // is added.
        val second = fonts.second
        // A face of the second font in use means some labels needed characters the main font lacks.
        used
            .filter { it == second?.regular || it == second?.bold }
            .map { it.family }
            .distinct()
            .forEach { family ->
                add(
                    Warning(
                        code = "second_font_used",
                        message = "${fonts.family} lacks some characters of this figure's labels; they are in $family.",
                        values = arrayOf("font" to fonts.family, "second" to family),
                    )
                )
            }
        // A substitution and a second font can both warn for the same figure.
        fonts.substitution?.let { sub ->
            add(
                Warning(
                    code = "font_substituted",
                    message = "${sub.requested} is not on this computer; the figure uses ${sub.used} (the widths of Arial).",
                    values = arrayOf("asked" to sub.requested, "used" to sub.used),
                )
            )
        }
        // Some journals take only the fonts of their own list.
        val taken = preset.font.familyPreference.value
        // Warns only when familyOnly is exactly true and a list exists. It checks the resolved
        // family, which may be a substitute rather than the one requested.
        if (preset.font.familyOnly.value == true && taken != null && fonts.family !in taken) {
            add(
                Warning(
                    code = "font_not_in_journal_list",
                    message = "${preset.name} takes only ${taken.joinToString()}; the figure is in ${fonts.family}.",
                    values = arrayOf("journal" to preset.name, "taken" to taken.joinToString(), "used" to fonts.family),
                )
            )
        }
    }

    companion object {
        /**
         * Equals 72 / 25.4, so an 89 mm width becomes about 252.28 pt.
         */
        const val PT_PER_MM = 2.834645669291339
        private const val MIN_SIDE_MM = 10.0
        private const val MAX_SIDE_MM = 1000.0

        /** Works out every size from the journal, the style, and the options. A breached limit is a warning; nonsense is an error. */
        fun resolve(request: StyleRequest, presets: JournalPresets = JournalPresets.bundled): FigureStyle {
            val preset = presets.byId(request.preset)
            val house = presets.house
            val warnings = mutableListOf<Warning>()

            // ── The width: given in millimetres, or one of the journal's named widths. ──
            // Going past the journal's widest figure or below its narrowest only draws a warning.
            val widthMm = request.widthMm ?: presetWidth(preset, request.width)
            // Applies to preset widths too, so a journal width outside 10..1000 mm fails as well.
            if (widthMm !in MIN_SIDE_MM..MAX_SIDE_MM) {
                fail(InvalidSpec, "a figure $widthMm mm wide cannot be drawn")
            }
            // The widest named width only. The text block width is not counted, so with no named
            // widths nothing warns about being too wide.
            val widest = listOfNotNull(
                preset.widthsMm.single.value,
                preset.widthsMm.onehalf.value,
                preset.widthsMm.double.value,
            ).maxOrNull()
            if (widest != null && widthMm > widest) warnings += Warning(
                code = "width_above_maximum",
                message = "$widthMm mm is wider than ${preset.name}'s widest figure ($widest mm).",
                values = arrayOf("journal" to preset.name, "value" to widthMm, "limit" to widest),
            )
            // Warns independently of the widest check, so one width can draw both warnings if the
            // journal's limits overlap oddly.
            preset.minWidthMm.value?.let { minimum ->
                if (widthMm < minimum) warnings += Warning(
                    code = "width_below_minimum",
                    message = "$widthMm mm is narrower than ${preset.name} takes ($minimum mm).",
                    values = arrayOf("journal" to preset.name, "value" to widthMm, "limit" to minimum),
                )
            }

            // ── The height: given, or the width times the house ratio, capped by the journal's maximum height ──
            //    or, failing that, by the height of its text block ──
            val heightCap = preset.maxHeightMm.value ?: preset.derivedTextBlockMm?.height?.value
            val heightMm = request.heightMm ?: run {
                // The ratio only makes heights nobody gave; for example, 89 mm wide at a ratio of
                // 0.75 is 66.75 mm high. A given height is never capped, only warned about below.
                val byRatio = widthMm * house.heightRatio.value!!
                if (heightCap != null) min(byRatio, heightCap) else byRatio
            }
            // Checked after the cap, so a journal cap under 10 mm fails here rather than drawing a
            // tiny figure.
            if (heightMm !in MIN_SIDE_MM..MAX_SIDE_MM) {
                fail(InvalidSpec, "a figure $heightMm mm high cannot be drawn")
            }
            // Only a given height can set this off, because a default height is already capped by
            // min() above.
            if (heightCap != null && heightMm > heightCap) warnings += Warning(
                code = "height_above_maximum",
                message = "$heightMm mm is higher than ${preset.name} takes ($heightCap mm).",
                values = arrayOf("journal" to preset.name, "value" to heightMm, "limit" to heightCap),
            )

            // ── Text. A given size outside the journal's limits only warns; ──
            // otherwise the journal's default size, or the house size kept within the journal's limits.
            val minText = preset.font.minPt.value
            val maxText = preset.font.maxPt.value
            // A given size is kept even outside the journal's limits, but two separate checks warn
            // about it. Without one, the journal's default is used unclamped, and only the house
            // size is forced into min..max. If min were above max, the later coerceAtMost would
            // win.
            val textSize = request.fontSizePt?.let { defined ->
                if (defined !in 1.0..72.0) fail(InvalidSpec, "text of $defined pt cannot be drawn")
                if (minText != null && defined < minText) warnings += Warning(
                    code = "text_below_minimum",
                    message = "$defined pt is below ${preset.name}'s smallest text ($minText pt).",
                    values = arrayOf("journal" to preset.name, "value" to defined, "limit" to minText),
                )
                if (maxText != null && defined > maxText) warnings += Warning(
                    code = "text_above_maximum",
                    message = "$defined pt is above ${preset.name}'s largest text ($maxText pt).",
                    values = arrayOf("journal" to preset.name, "value" to defined, "limit" to maxText),
                )
                // The given size wins over both the journal default and the house size.
                defined
            } ?: (preset.font.defaultPt.value
                ?: (preset.house?.textPt ?: house.textPt).value!!.coerceAtLeast(minText ?: 0.0).coerceAtMost(maxText ?: Double.MAX_VALUE))

            // ── Lengths — the journal may set its own somewhere, and anywhere it sets none inherits the house style. ──
            // A given point size below the journal's smallest symbol only draws a warning; the house size is raised to it.
            // The marker edge is dropped when it is thinner than the journal's thinnest line.
            val markerPt = request.pointSizePt?.also { warnings += pointWarnings(preset, it) }
                ?: max(house.markerPt.value!!, preset.symbolMinPt.value ?: 0.0)
            val rawEdge = house.markerEdgePt.value!!
            val minLine = preset.lineMinPt.value
            // An edge thinner than the journal's thinnest line becomes null. In that case the halo
            // takes over (markerHaloPt below), so a marker has either an edge or a halo.
            val edge = rawEdge.takeIf { it >= (minLine ?: 0.0) }

            // maxHeightPt is the given height, else the journal cap, else the 1000 mm limit, so it
            // is never unbounded.
            return FigureStyle(
                preset = preset,
                widthPt = widthMm * PT_PER_MM,
                heightPt = heightMm * PT_PER_MM,
                maxHeightPt = (request.heightMm ?: heightCap ?: MAX_SIDE_MM) * PT_PER_MM,
                heightGiven = request.heightMm != null,
                heightRatio = house.heightRatio.value!!,
                fontFamily = request.fontFamily ?: "Arial",
                textPt = textSize,
                minTextPt = minText ?: 0.0,
                linePt = house.linePt.value!!.coerceAtLeast(preset.lineMinPt.value ?: 0.0),
                tickPt = house.tickPt.value!!,
                minorTickPt = house.minorTickPt.value!!,
                markerPt = markerPt,
                markerEdgePt = edge,
                markerHaloPt = if (edge == null) house.markerHaloPt.value!! else 0.0,
                minorTicks = preset.minorTicks.value ?: house.minorTicks.value!!,
                axisOffsetPt = if (request.offsetAxes) house.axisOffsetPt.value!! else 0.0,
                houseAxisOffsetPt = house.axisOffsetPt.value!!,
                marginPt = house.marginPt.value!!,
                panelGapPt = house.panelGapPt.value!!,
                panelLetters = PanelLetters(
                    upperCase = (preset.panelLabel.case.value ?: house.panelCase.value) == "upper",
                    bold = preset.panelLabel.bold.value ?: house.panelBold.value!!,
                    sizePt = preset.panelLabel.sizePt.value ?: textSize,
                ),
                palette = request.palette,
                // At least the dpi the journal asks for line art.
                rasterDpi = max(house.rasterDpi.value!!.toInt(), preset.dpi.line.value ?: 0),
                warnings = warnings,
            )
        }

        /** The draw-a-warning-not-an-error check for points, shared by a single figure and a single panel. */
        private fun pointWarnings(preset: JournalPreset, sizePt: Double): List<Warning> {
            // This range is an error, checked before any warning. A panel's point size from
            // forPanel can fail here too.
            if (sizePt !in 0.5..36.0) fail(InvalidSpec, "points of $sizePt pt cannot be drawn")
            return preset.symbolMinPt.value
                ?.takeIf { sizePt < it }
                ?.let { minimum ->
                    listOf(
                        Warning(
                            code = "symbol_below_minimum",
                            message = "Points of $sizePt pt are below ${preset.name}'s smallest symbol ($minimum pt).",
                            values = arrayOf("journal" to preset.name, "value" to sizePt, "limit" to minimum),
                        )
                    )
                } ?: emptyList()
        }

        /** The journal's width in millimetres for a named width option.
         *  When the journal gives neither that width nor a text block width, it fails with `NoPresetWidth`. */
        private fun presetWidth(preset: JournalPreset, option: WidthOption): Double {
            // Each option reads only its own width. A missing one falls through to the text block,
            // not to a neighbouring option.
            val fromPreset = when (option) {
                WidthOption.Single -> preset.widthsMm.single.value
                WidthOption.OneHalf -> preset.widthsMm.onehalf.value
                WidthOption.Double -> preset.widthsMm.double.value
            }
            // Any named option falls back to the text block width, so Single and Double can come
            // out the same when the journal lists neither.
            return fromPreset
                ?: preset.derivedTextBlockMm?.width?.value
                ?: fail(
                    NoPresetWidth,
                    "${preset.name} gives no ${option.id} width; choose another width or set width_mm",
                    "journal" to preset.name, "width" to option.id,
                )
        }
    }
}
