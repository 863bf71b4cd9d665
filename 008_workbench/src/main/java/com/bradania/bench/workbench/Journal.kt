/*
 * Journal turns a bundled journal preset into what the workbench shows and checks: a width for
 * each figure size, a default export format, and a list of rules in a fixed order. Each rule is
 * built through addRule, which gathers the source keys of every Sourced value it rests on and
 * resolves them against the shared page map. Unknown preset values mostly produce no rule rather
 * than a placeholder. The companion builds every journal once from the bundled table, and all of
 * them share its sources map.
 */
package com.bradania.bench.workbench

import com.bradania.bench.plot.preset.JournalPreset
import com.bradania.bench.plot.preset.JournalPresets
import com.bradania.bench.plot.preset.SourcePage
import com.bradania.bench.plot.preset.Sourced
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureWidth

/**
 * A journal's rules a figure is checked against, each kept with the pages of the
 * author's instructions it came from.
 */
class Journal(
    private val preset: JournalPreset,
    private val pages: Map<String, SourcePage>,
) {
    val id: String get() = preset.id

    val name: String get() = preset.name

    /**
     * The figure widths the preset gives, falling back on the width of the derived
     * text block. Where neither is known, [JournalWidth.refusal] says so.
     */
    val widths: List<JournalWidth> =
        FigureWidth.entries.map { width ->
            val mm = own(width).value ?: preset.derivedTextBlockMm?.width?.value
            JournalWidth(
                width = width,
                mm = mm,
                refusal = if (mm == null) message("choice.no_width", "journal" to name, "width" to width.id) else null,
            )
        }

    private fun own(width: FigureWidth): Sourced<Double> =
        when (width) {
            FigureWidth.Single -> preset.widthsMm.single
            FigureWidth.OneAndHalf -> preset.widthsMm.onehalf
            FigureWidth.Double -> preset.widthsMm.double
        }

    /**
     * The lookup always finds an entry, since widths holds one entry for every FigureWidth value.
     * The result is null where the JournalWidth carries a refusal.
     */
    fun mm(width: FigureWidth): Double? = widths.first { it.width == width }.mm

    /** Whether the instructions allow a format. Null when they do not say. */
    fun takes(format: ExportFormat): Boolean? = preset.formats.value?.contains(format.id)

    /** PDF when the instructions allow it or name no formats, else SVG if allowed, else TIFF. */
    val usualFormat: ExportFormat
        get() {
            // A null list means the instructions name no formats. A list naming none of pdf or
            // svg, for example only eps, falls through to TIFF.
            val allowed = preset.formats.value ?: return ExportFormat.Pdf
            return when {
                allowed.contains("pdf") -> ExportFormat.Pdf
                allowed.contains("svg") -> ExportFormat.Svg
                else -> ExportFormat.Tiff
            }
        }

    /** The instructions, row by row, to be checked against a figure. [hasPanels] whether it has any panel. */
    fun rules(
        font: String,
        hasPanels: Boolean,
    ): List<JournalRule> =
        buildList {
            val type = preset.font
            val smallest = type.minPt.value
            val largest = type.maxPt.value
            // Only one text-size rule is added. When both bounds are known it is a single range
            // rule citing both sources, otherwise a one-sided rule, and none when neither bound is
            // known.
            when {
                smallest != null && largest != null ->
                    addRule(
                        message(
                            "journal.text.range",
                            "font" to font,
                            "low" to smallest,
                            "high" to largest,
                        ),
                        type.minPt,
                        type.maxPt,
                    )

                smallest != null ->
                    addRule(
                        message("journal.text.smallest", "font" to font, "low" to smallest),
                        type.minPt,
                    )

                largest != null ->
                    addRule(
                        message("journal.text.largest", "font" to font, "high" to largest),
                        type.maxPt,
                    )
            }
            // Only an explicit true adds a rule; null adds none. The message gets an empty list
            // when the preferred families are unknown.
            if (type.familyOnly.value == true) {
                val families = type.familyPreference.value ?: emptyList()
                addRule(message("journal.font_only", "fonts" to families), type.familyPreference, type.familyOnly)
            }

            preset.fontEmbed.value?.let { embed ->
                val text =
                    if (embed.endsWith("no_outline")) {
                        message("journal.embedded_not_outlined")
                    } else {
                        message("journal.embedded")
                    }
                addRule(text, preset.fontEmbed)
            }

            val thinnest = preset.lineMinPt.value
            val thickest = preset.lineMaxPt.value
            // The line-width rule follows the same one-of-three pattern as the text sizes above.
            when {
                thinnest != null && thickest != null ->
                    addRule(
                        message("journal.lines.range", "low" to thinnest, "high" to thickest),
                        preset.lineMinPt,
                        preset.lineMaxPt,
                    )

                thinnest != null ->
                    addRule(message("journal.lines.thinnest", "low" to thinnest), preset.lineMinPt)

                thickest != null ->
                    addRule(message("journal.lines.thickest", "high" to thickest), preset.lineMaxPt)
            }
            preset.symbolMinPt.value?.let { smallest_symbol ->
                addRule(message("journal.symbols", "low" to smallest_symbol), preset.symbolMinPt)
            }
            // Only an explicit false adds a rule. Both true and unknown stay silent.
            if (preset.minorTicks.value == false) {
                addRule(message("journal.no_minor_ticks"), preset.minorTicks)
            }
            preset.maxHeightMm.value?.let { height ->
                addRule(message("journal.highest", "mm" to height), preset.maxHeightMm)
            }

            if (hasPanels) {
                val labels = preset.panelLabel
                // One known label property is enough for the rule. Unknown ones are passed to the
                // message as null.
                if (labels.case.value != null || labels.bold.value != null || labels.sizePt.value != null) {
                    addRule(
                        message(
                            "journal.letters",
                            "case" to labels.case.value,
                            "bold" to labels.bold.value,
                            "size" to labels.sizePt.value,
                        ),
                        labels.case,
                        labels.bold,
                        labels.sizePt,
                    )
                }
            }
            preset.colorMode.value?.let { colour ->
                addRule(message("journal.colour", "mode" to colour), preset.colorMode)
            }
        }

    /**
     * The source keys are flattened, then deduplicated with first-seen order kept, and any key
     * missing from pages is dropped. For example, sources [p3] and [p3, p5] give pages p3 then p5.
     */
    private fun MutableList<JournalRule>.addRule(
        text: Message,
        vararg from: Sourced<*>,
    ) = add(JournalRule(text, from.flatMap { it.src }.distinct().mapNotNull { pages[it] }))

    companion object {
        // The journal order follows the table's preset order, which in turn sets the order of the
        // results from of.
        val all: List<Journal> = JournalPresets.bundled.let { table -> table.presets.map { Journal(it, table.sources) } }

        // The first journal whose id matches is returned, or null when none matches.
        fun of(id: String): Journal? = all.firstOrNull { it.id == id }
    }
}
