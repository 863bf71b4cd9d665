package com.bradania.bench.plot.scene

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import java.util.Locale

/**
 * An RGB colour plus a nominal alpha (0..255).
 *
 * Opacity is rounded to a whole byte, the way a colour is stored.
 */
data class Color(val red: Int, val green: Int, val blue: Int, val alpha: Int = 255) {
    /**
     * Runs for every construction, copy included, so tint, shade, withOpacity and parse throw
     * rather than yield an out-of-range channel.
     */
    init {
        require(red in 0..255 && green in 0..255 && blue in 0..255 && alpha in 0..255) {
            "colour channel out of 0–255"
        }
    }

    /**
     * Alpha is left out; only the RGB bytes appear.
     */
    val hex: String
        get() = "#%02X%02X%02X".format(Locale.ROOT, red, green, blue)

    val isOpaque: Boolean get() = alpha == 255

    /** The colour mixed with white, keeping [amount] of the colour (1 keeps it, 0 is white). */
    fun tint(amount: Double): Color {
        require(amount in 0.0..1.0)

        // Rounds half up: tint(0.5) turns a 0 channel into round(127.5) = 128.
        fun mix(c: Int): Int = Math.round(c * amount + 255 * (1 - amount)).toInt()

        return Color(mix(red), mix(green), mix(blue), alpha)
    }

    /** The colour mixed towards black by [amount] (0 keeps it, 1 is black). */
    fun shade(amount: Double): Color {
        require(amount in 0.0..1.0)

        fun mix(c: Int): Int = Math.round(c * (1 - amount)).toInt()

        return Color(mix(red), mix(green), mix(blue), alpha)
    }

    /** The colour with an alpha of [share] of full opacity, rounded to a byte. */
    fun withOpacity(share: Double): Color = copy(alpha = Math.round(255 * share).toInt())

    /**
     * The nearest shade of this colour with at least a 3:1 contrast ratio against white
     * (WCAG 1.4.11), scanned in 20 steps from the colour itself to black.
     */
    fun onWhite(): Color = (0..20).map { shade(it / 20.0) }
        .first { 1.05 / (it.luminance() + 0.05) >= 3.0 }

    /** WCAG relative luminance. */
    private fun luminance(): Double {
        fun linear(c: Int): Double {
            val channel = c / 255.0

            // sRGB linearisation; below the 0.04045 knee the curve is a straight line.
            return if (channel <= 0.04045) channel / 12.92 else StrictMath.pow((channel + 0.055) / 1.055, 2.4)
        }

        // The weights sum to 1, so white is 1.0 and contrast against white is 1.05 / (L + 0.05).
        return 0.2126 * linear(red) + 0.7152 * linear(green) + 0.0722 * linear(blue)
    }

    /** The packed `0xAARRGGBB` form of the colour. */
    val argb: Int get() = (alpha shl 24) or (red shl 16) or (green shl 8) or blue

    companion object {
        fun parse(hex: String): Color {
            // Whole-string match after trimming, so text around the six digits is rejected; parsed
            // colours are always opaque.
            val match = Regex("#([0-9A-Fa-f]{6})").matchEntire(hex.trim())
                ?: fail(PlotException.Reason.InvalidSpec, "colour \"$hex\" is not #RRGGBB")

            val value = match.groupValues[1].toInt(16)

            return Color((value shr 16) and 0xff, (value shr 8) and 0xff, value and 0xff)
        }

        val black = Color(0, 0, 0)
        val white = Color(255, 255, 255)
    }
}
