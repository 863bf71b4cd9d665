package com.bradania.bench.records

/** The curve fitted through a figure's data. */
enum class FitModel(override val id: String) : Choice {
    /**
     * None is a real choice with its own id, "none", not an absent value.
     */
    None("none"),
    Linear("linear"),
    FourPl("four_pl"),
}
