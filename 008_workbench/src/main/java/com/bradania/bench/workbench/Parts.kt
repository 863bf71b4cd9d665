/*
 * Maps a figure kind and table layout to the column roles the figure must have and those it may
 * also use. The companion's of picks one Parts per kind: a wide table names its series columns by
 * role, while a long table names the columns holding group, condition and value.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.FigureKind

/** The data a figure needs: its columns, and the columns it can also use. */
class Parts(
    val required: List<ColumnRole>,
    val optional: List<ColumnRole> = emptyList(),
) {
    /**
     * Rebuilt on each read, required roles first: a long ColumnScatter gives Group, Value,
     * Subject.
     */
    val all get() = required + optional

    companion object {
        fun of(kind: FigureKind, layout: DataLayout): Parts {
            // Every layout other than Wide takes the long branch.
            val wide = layout == DataLayout.Wide
            return when (kind) {
                FigureKind.ColumnScatter, FigureKind.BoxViolin ->
                    if (wide) Parts(listOf(ColumnRole.OneGroup))
                    else Parts(listOf(ColumnRole.Group, ColumnRole.Value),
                        optional = listOf(ColumnRole.Subject))
                FigureKind.Paired ->
                    if (wide) Parts(listOf(ColumnRole.OneCondition),
                        optional = listOf(ColumnRole.Subject))
                    else Parts(listOf(ColumnRole.Subject, ColumnRole.Condition, ColumnRole.Value))
                FigureKind.Xy ->
                    if (wide) Parts(listOf(ColumnRole.X, ColumnRole.Replicate))
                    else Parts(listOf(ColumnRole.X, ColumnRole.Y),
                        optional = listOf(ColumnRole.Group))
                FigureKind.DoseResponse ->
                    if (wide) Parts(listOf(ColumnRole.Dose, ColumnRole.Replicate))
                    else Parts(listOf(ColumnRole.Dose, ColumnRole.Response),
                        optional = listOf(ColumnRole.Group))
                // For Survival, Opened.refusal accepts a OneGroup column even when none of its
                // cells read as numbers.
                FigureKind.Survival ->
                    if (wide) Parts(listOf(ColumnRole.Time, ColumnRole.OneGroup))
                    else Parts(listOf(ColumnRole.Time, ColumnRole.Event),
                        optional = listOf(ColumnRole.Group))
                FigureKind.Grouped ->
                    if (wide) Parts(listOf(ColumnRole.Condition, ColumnRole.Replicate))
                    else Parts(listOf(ColumnRole.Group, ColumnRole.Condition, ColumnRole.Value))
                // Panels has no table, so callers must not ask this for it; it throws.
                FigureKind.Panels -> throw IllegalArgumentException("a figure of panels has no table")
            }
        }
    }
}
