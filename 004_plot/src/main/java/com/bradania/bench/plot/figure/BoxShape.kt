/*
 * Lists the distribution shapes and resolves a shape from its string id, failing on an unknown id.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail

/** Distribution shape, identified by its [id]. */
public enum class BoxShape(public val id: String) {
    Box("box"),

    Violin("violin"),

    BoxViolin("box_violin");

    public companion object {
        /**
         * Ids match exactly and case-sensitively; an unknown id throws InvalidSpec, and the
         * message lists every valid id as "box, violin, box_violin".
         */
        public fun byId(id: String): BoxShape =
            entries.find { it.id == id }
                ?: fail(
                    PlotException.Reason.InvalidSpec,
                    "unknown shape \"$id\" (${entries.joinToString { it.id }})",
                )
    }
}
