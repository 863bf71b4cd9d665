/*
 * Sealed parent of every figure spec, which Figures dispatches on by kind.
 */
package com.bradania.bench.plot.figure

sealed interface FigureSpec {
    val title: String?
}
