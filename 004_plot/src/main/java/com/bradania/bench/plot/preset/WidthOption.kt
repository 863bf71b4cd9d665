/*
 * Names three width options by string id; byId finds one by exact id match, otherwise it fails
 * with InvalidSpec.
 */
package com.bradania.bench.plot.preset

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

enum class WidthOption(val id: String) {
    Single("single"),
    OneHalf("onehalf"),
    Double("double");

    companion object {
        /**
         * The match is case-sensitive: "single" gives Single, but "Single" fails, and the message
         * lists single, onehalf, double.
         */
        fun byId(id: String): WidthOption =
            entries.firstOrNull { it.id == id }
                ?: fail(
                    PlotException.Reason.InvalidSpec,
                    "unknown width \"$id\" (${entries.joinToString { it.id }})",
                )
    }
}
