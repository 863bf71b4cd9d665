/*
 * Immutable value naming a figure with optional title and kind; equality compares all three.
 */
package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind

data class FigureChoice(val name: String, val title: String?, val kind: FigureKind?)
