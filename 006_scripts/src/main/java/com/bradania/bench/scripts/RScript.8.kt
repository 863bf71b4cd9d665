package com.bradania.bench.scripts


// Left out of the build: the companion of the piece RScript.8. Its HELPERS error_bar and bracket conflict with the ones
// in RScript.kt (they use an undefined curve_width and place brackets in data units). Its Figure members stand in RScript.kt.
/**
 * Writes an R script that draws the figure of a recipe.
 */
class RScript(private val page: Page, private val r: RSyntax) {

    private companion object {
        /** R functions a script defines once, before the first figure that needs them. */
        val HELPERS: Map<String, String> = mapOf(
            "error_bar" to """
                error_bar <- function(x, low, high, half) {
                    segments(x - half, low, x + half, low, lwd = curve_width)
                    segments(x - half, high, x + half, high, lwd = curve_width)
                    segments(x, low, x, high, lwd = curve_width)
                }
            """.trimIndent() + "\n",
            "bracket" to """
                bracket <- function(left, right, level, mark) {
                    top <- level + 0.5
                    segments(left, level, left, top, lwd = curve_width)
                    segments(right, level, right, top, lwd = curve_width)
                    segments(left, top, right, top, lwd = curve_width)
                    text((left + right) / 2, top + 0.5, mark)
                }
            """.trimIndent() + "\n",
        )

    }

}
