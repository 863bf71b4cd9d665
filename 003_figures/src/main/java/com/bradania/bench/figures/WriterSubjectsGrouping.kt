/*
 * Uses each string as its own key, so any Grouping operation gathers duplicate strings together.
 */
package com.bradania.bench.figures

private class WriterSubjectsGrouping(
  private val source: Iterable<String>,
) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()

  override fun keyOf(element: String): String = element
}
