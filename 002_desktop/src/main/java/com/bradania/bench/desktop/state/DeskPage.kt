package com.bradania.bench.desktop.state

/** Which page the desk shows. */
enum class DeskPage {
    /**
     * Reordering these entries changes their ordinal values.
     */
    Writing,
    Facing,
}
