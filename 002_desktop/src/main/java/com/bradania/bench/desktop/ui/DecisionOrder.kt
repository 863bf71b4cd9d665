/*
 * Sorts shape offers so suggested ones come before the rest.
 */
package com.bradania.bench.desktop.ui

import com.bradania.bench.workbench.ShapeOffer

/**
 * Las ofertas sugeridas van primero.
 */
internal class DecisionOrder : Comparator<ShapeOffer> {
  /**
   * Comparing b to a reverses Boolean's false-before-true order; equal flags give 0.
   */
  override fun compare(a: ShapeOffer, b: ShapeOffer): Int = b.isSuggested.compareTo(a.isSuggested)
}
