package com.bradania.bench.workbench

/**
 * One row of the groups table.
 *
 * @property name The group as it is written in the data file.
 * @property label The group's label.
 * @property isOwnLabel Whether the label was set for this group itself.
 * @property colour The group's colour, if any.
 * @property isOwnColour Whether the colour was set for this group itself.
 * @property n The group's count.
 * @property typedColour The colour as typed, if any.
 */
class GroupRow(
    val name: String,
    val label: String,
    val isOwnLabel: Boolean,
    val colour: String?,
    val isOwnColour: Boolean,
    val n: Int,
    val typedColour: Typed?,
)
