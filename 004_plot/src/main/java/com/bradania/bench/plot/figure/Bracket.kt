/*
 * Labelled bracket joining two groups, which box and violin figures match by label.
 */
package com.bradania.bench.plot.figure

data class Bracket(val from: String, val to: String, val label: String)
