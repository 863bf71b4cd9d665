/*
 * One subject's key with a list of values, any of which may be null.
 */
package com.bradania.bench.plot.figure

data class PairedSubject(val key: String, val values: List<Double?>)
