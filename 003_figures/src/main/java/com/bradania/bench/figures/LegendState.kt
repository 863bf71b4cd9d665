/*
 * Outcomes of a legend update, each with a snake_case id.
 */
package com.bradania.bench.figures

enum class LegendState(val id: String) {
    Written("written"),
    Unchanged("unchanged"),
    EditedByHand("edited_by_hand"),
    NoRegion("no_region"),
    Unreadable("unreadable"),
    Off("off"),
}
