package com.bradania.bench.workbench

import com.bradania.bench.records.Comparison

/** Which cells are compared, with the comparison recipe behind it, if any. */
enum class CellsCompared(val id: String, internal val recipe: Comparison?) {
    GroupsWithinConditions("groups_within_conditions", Comparison.WithinCondition),
    ConditionsWithinGroups("conditions_within_groups", Comparison.WithinGroup),
    AllCells("all_cells", Comparison.AllPairs),
    /**
     * Overall is the only choice with no comparison recipe behind it.
     */
    Overall("overall", null),
}
