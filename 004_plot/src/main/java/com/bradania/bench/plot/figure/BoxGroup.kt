/*
 * Pairs a group's points with its quartiles, which may be null.
 */
package com.bradania.bench.plot.figure

data class BoxGroup(
    val points: GroupPoints,
    val quartiles: Quartiles?,
)
