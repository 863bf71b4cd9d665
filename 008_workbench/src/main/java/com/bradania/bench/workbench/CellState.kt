package com.bradania.bench.workbench

/** How a cell reads. */
enum class CellState {
    /** Reads as a number. */
    Number,

    /** Reads as a name, a categorical level. */
    Name,

    /** Empty. */
    Missing,

    /** Neither a number nor a name. */
    Unclear,

    /** Left out of the data. */
    LeftOut,

    /** Not used. */
    Unused,
}
