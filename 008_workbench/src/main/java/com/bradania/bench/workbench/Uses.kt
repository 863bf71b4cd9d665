package com.bradania.bench.workbench

import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.RecipeColumns

// Which columns are assigned to which roles.

object Uses {
  /** The role and wide-layout series assignments of every saved column. */
  fun of(columns: RecipeColumns, layout: DataLayout): Map<String, ColumnUse> = buildMap {
    columns.group?.let { put(it, ColumnUse(ColumnRole.Group)) }
    columns.value?.let { put(it, ColumnUse(ColumnRole.Value)) }
    columns.subject?.let { put(it, ColumnUse(ColumnRole.Subject)) }
    columns.condition?.let { put(it, ColumnUse(ColumnRole.Condition)) }
    columns.x?.let { put(it, ColumnUse(ColumnRole.X)) }
    columns.dose?.let { put(it, ColumnUse(ColumnRole.Dose)) }
    columns.time?.let { put(it, ColumnUse(ColumnRole.Time)) }
    columns.event?.let { put(it, ColumnUse(ColumnRole.Event)) }
    columns.groups.orEmpty().forEach { put(it, ColumnUse(ColumnRole.OneGroup)) }
    columns.conditions.orEmpty().forEach { put(it, ColumnUse(ColumnRole.OneCondition)) }
    // In the wide layout y and response columns become unnamed replicates, which columns() maps
    // back to y or response by figure kind.
    columns.y.orEmpty().forEach { put(it, ColumnUse(if (layout == DataLayout.Wide) ColumnRole.Replicate else ColumnRole.Y)) }
    columns.response.orEmpty().forEach { put(it, ColumnUse(if (layout == DataLayout.Wide) ColumnRole.Replicate else ColumnRole.Response)) }
    // Later puts overwrite earlier ones, so a column saved under several roles keeps only the
    // last; a series replicate beats any role above.
    columns.series.orEmpty().forEach { (name, replicates) ->
      replicates.forEach { put(it, ColumnUse(ColumnRole.Replicate, name)) }
    }
  }

  /** A use map rebuilt into saved columns against the current kind and column order — the reverse of [of]. */
  fun columns(uses: Map<String, ColumnUse>, kind: FigureKind, order: List<String>): RecipeColumns {
    // Lists follow the current order, not the saved one; a column missing from order is dropped.
    fun all(role: ColumnRole) = order.filter { uses[it]?.role == role }
    fun one(role: ColumnRole) = all(role).firstOrNull()

    val replicates = all(ColumnRole.Replicate)
    // An unnamed replicate carries one curve — i-vs-t, activity-vs-dose, y-vs-x. Named series carry
    // many (Grouped is series by design). The two are mutually exclusive.
    val series = replicates
      .takeIf { replicates.isNotEmpty() && (kind == FigureKind.Grouped || replicates.any { uses.getValue(it).series != null }) }
      ?.groupBy { uses.getValue(it).series ?: it }
    val curve = replicates.takeIf {
      replicates.isNotEmpty() && kind != FigureKind.Grouped && replicates.none { uses.getValue(it).series != null }
    }

    val y = one(ColumnRole.Y)
    val response = one(ColumnRole.Response)

    return RecipeColumns(
      group = one(ColumnRole.Group),
      value = one(ColumnRole.Value),
      subject = one(ColumnRole.Subject),
      groups = all(ColumnRole.OneGroup).takeIf { it.isNotEmpty() },
      condition = one(ColumnRole.Condition),
      conditions = all(ColumnRole.OneCondition).takeIf { it.isNotEmpty() },
      x = one(ColumnRole.X),
      // an assigned Y column wins; otherwise an XY figure takes the unnamed curve
      y = when {
        y != null -> listOf(y)
        // Unnamed replicates are used only for Xy and DoseResponse figures.
        curve != null && kind == FigureKind.Xy -> curve
        else -> null
      },
      dose = one(ColumnRole.Dose),
      response = when {
        response != null -> listOf(response)
        curve != null && kind == FigureKind.DoseResponse -> curve
        else -> null
      },
      time = one(ColumnRole.Time),
      event = one(ColumnRole.Event),
      series = series,
    )
  }
}
