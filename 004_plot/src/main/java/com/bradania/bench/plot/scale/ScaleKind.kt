/*
 * Names each axis scale by a string id and resolves ids back to scales.
 */
package com.bradania.bench.plot.scale

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

/** The three axis scales, by their ids. */
enum class ScaleKind(val id: String) {
    Linear("linear"),
    Log10("log10"),
    Log2("log2");

    companion object {
        /**
         * Exact, case-sensitive match; an unknown id fails listing every valid id.
         */
        fun byId(id: String): ScaleKind =
            entries.find { it.id == id }
                ?: fail(PlotException.Reason.InvalidSpec, "unknown axis scale \"$id\" (${entries.joinToString { it.id }})")
    }
}
