/*
 * Whisker rules, each named by a string id that resolves back to its rule.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

enum class Whiskers(val id: String) {
    Tukey("tukey"), MinMax("min_max");
    companion object {
        /**
         * Needs an exact id match; an unknown id fails as InvalidSpec, with the known ids listed.
         */
        fun byId(id: String): Whiskers =
            entries.firstOrNull { it.id == id }
                ?: fail(PlotException.Reason.InvalidSpec, "unknown whiskers \"$id\" (${entries.joinToString { it.id }})")
    }
}
