/*
 * Chooses the colouring key for figures such as box plots: per group or per subject.
 */
package com.bradania.bench.plot.figure

enum class ColorBy { Group, Subject }
