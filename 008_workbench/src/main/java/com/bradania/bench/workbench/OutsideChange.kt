package com.bradania.bench.workbench

/**
 * How a workbench should react to a table that has changed outside it:
 * whether it can still be read or is gone, and which parts were changed.
 */
class OutsideChange(
    val isReadable: Boolean,
    val isGone: Boolean,
    val changedByBoth: List<String>,
    val changedByThem: List<String>,
    /** Why mine could not be kept, if it could not. */
    val cannotKeepMine: Message?,
)
