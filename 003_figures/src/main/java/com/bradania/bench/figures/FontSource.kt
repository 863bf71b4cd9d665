package com.bradania.bench.figures

import com.bradania.bench.plot.text.FontSet

/**
 * Where a run's fonts come from. [Bundled] always gives the bundled
 * Liberation Sans, whatever family is asked for; [Machine] looks the
 * family up among the installed fonts.
 */
fun interface FontSource {
    fun fonts(family: String): FontSet

    companion object {
        /**
         * Ignores the family asked for, so every run gets the same fonts.
         */
        val Bundled = FontSource { FontSet.liberationSans() }
        val Machine = FontSource { family -> FontSet.system(family) }
    }
}
