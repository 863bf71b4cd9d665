package com.bradania.bench.workbench

/** Where a legend entry stands. */
enum class LegendStatus {
    Automatic,
    EditedByHand,
    NoPart,
    Unreadable,
    Off,
}
