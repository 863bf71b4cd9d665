/*
 * Derives default axis titles for a figure recipe. An explicit style title wins. Otherwise the
 * title is built from the column mapped to that axis and its unit, chosen by figure kind.
 */
package com.bradania.bench.scripts

import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe

object Titles {

  /**
   * Joins the escaped column name and its unit, so column "dose" with unit "mM" gives "dose (mM)".
   * A blank unit, or one equal to the column ignoring case, is dropped, and either part is used
   * alone when the other is null.
   */
  private fun named(column: String?, unit: String?): String? {
    val name = column?.let { LabelMarkup.escape(it) }
    val says = unit?.takeIf { it.isNotBlank() && !it.equals(column, ignoreCase = true) }
    return when {
      name != null && says != null -> "$name ($says)"
      else -> name ?: says
    }
  }

  fun y(recipe: Recipe): String? {
    recipe.style.y.title?.let { return it }
    // Throws when neither a style title nor data is present.
    val data = recipe.data!!
    return when (recipe.kind) {
      // Only a single y or response column is named. With several columns, only the unit remains
      // as the title.
      FigureKind.Xy -> named(data.columns.y?.singleOrNull(), data.units["y"])
      FigureKind.DoseResponse -> named(data.columns.response?.singleOrNull(), data.units["response"])
      // Survival figures get no default y title
      FigureKind.Survival -> null
      else -> named(data.columns.value, data.units["value"])
    }
  }

  fun x(recipe: Recipe): String? {
    recipe.style.x.title?.let { return it }
    val data = recipe.data!!
    return when (recipe.kind) {
      FigureKind.Xy -> named(data.columns.x, data.units["x"])
      FigureKind.DoseResponse -> named(data.columns.dose, data.units["dose"])
      FigureKind.Survival -> named(data.columns.time, data.units["time"])
      else -> null
    }
  }
}
