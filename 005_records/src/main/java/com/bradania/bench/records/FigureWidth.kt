package com.bradania.bench.records

/** The width to design for. */
enum class FigureWidth(override val id: String) : Choice {
    Single("single"),
    /**
     * Written "onehalf" without an underscore; the id is matched as it stands.
     */
    OneAndHalf("onehalf"),
    Double("double"),
}
