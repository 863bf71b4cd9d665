package com.bradania.bench.workbench

/** How recordings relate to each other. */
enum class Relation(val id: String) {
    /**
     * Each constant carries a lowercase id alongside its name.
     */
    Together("together"),
    Line("line"),
    Both("both"),
}
