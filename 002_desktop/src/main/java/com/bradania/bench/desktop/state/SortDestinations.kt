/*
 * Orders destinations newest updated first. The sort is stable, so ties keep their input order.
 */
package com.bradania.bench.desktop.state

internal fun sortDestinations(list: Iterable<ReaderShare.Destination>): List<ReaderShare.Destination> =
    list.sortedByDescending { it.updated }
