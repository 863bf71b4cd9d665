/*
 * Provides two fixed, named colour palettes and maps a series index onto one of their colours by
 * cycling through the list. Callers resolve a palette from its id through byId, and any other id
 * fails as an invalid spec.
 */
package com.bradania.bench.plot.scene

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

/** Named palettes, looked up by [id]. */
class Palette private constructor(val id: String, val colors: List<Color>) {
    /** Deterministic assignment by series position; wraps around past the last colour. */
    fun color(index: Int): Color = colors[index % colors.size]

    /**
     * Both palettes are built once here, and byId returns these same instances rather than new
     * ones.
     */
    companion object {
        /** Okabe–Ito colour-blind-safe categorical set. */
        val okabeIto: Palette = Palette(
            "okabe_ito",
            listOf(
                Color.parse("#E69F00"), Color.parse("#56B4E9"), Color.parse("#009E73"),
                Color.parse("#0072B2"), Color.parse("#D55E00"), Color.parse("#CC79A7"),
                Color.parse("#F0E442"), Color.parse("#000000"),
            ),
        )

        /** Greys only. */
        val grayscale: Palette = Palette(
            "grayscale",
            listOf(
                Color.parse("#4D4D4D"), Color.parse("#999999"),
                Color.parse("#1A1A1A"), Color.parse("#CCCCCC"),
            ),
        )

        /**
         * Matching is exact and case-sensitive, and an unknown id is reported through fail along
         * with the accepted ids.
         */
        fun byId(id: String): Palette = when (id) {
            "okabe_ito" -> okabeIto
            "grayscale" -> grayscale
            else -> fail(
                PlotException.Reason.InvalidSpec,
                "unknown palette \"$id\" (okabe_ito, grayscale; custom colours go per group)",
            )
        }
    }
}
