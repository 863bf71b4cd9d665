package com.bradania.bench.workbench

import com.bradania.bench.data.DataProblem
import com.bradania.bench.data.NotANumber

/**
 * One value of the file the import cannot read by itself: where it is, what it says, what
 * kind of problem it is, how often that text occurs, the handlings on offer and the one chosen.
 */
class UnclearValue(
    val place: CellPlace,
    val column: String,
    val text: String,
    val problem: DataProblem.Kind,
    val number: NotANumber?,
    val mentions: Int,
    val handlings: List<Offer<Handling>>,
    val chosen: Handling?,
    val reason: String?,
)
