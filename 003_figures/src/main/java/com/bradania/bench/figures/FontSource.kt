package com.bradania.bench.figures

import com.bradania.bench.plot.text.FontSet

/**
 * Where a run's fonts come from. [bundled] always gives the bundled
 * Liberation Sans, whatever family is asked for; [machine] looks the
 * family up among the installed fonts.
 */
fun interface FontSource {
    fun fonts(family: String): FontSet

    companion object {
        /**
         * Ignores the family asked for, so every run gets the same fonts.
         */
        val bundled = FontSource { FontSet.liberationSans() }
        val machine = FontSource { family -> FontSet.system(family) }
    }
}
