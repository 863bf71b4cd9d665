/*
 * Groups strings by their own value, so equal strings end up together in one group.
 */
package com.bradania.bench.figures

private class WriterLeftOutGrouping(
  private val source: Iterable<String>,
) : Grouping<String, String> {
  override fun sourceIterator(): Iterator<String> = source.iterator()

  override fun keyOf(element: String): String = element
}
