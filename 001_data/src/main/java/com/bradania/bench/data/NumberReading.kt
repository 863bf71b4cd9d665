/*
 * Reading a cell yields a number with its text and decimals, nothing, or classified other text.
 */
package com.bradania.bench.data

sealed interface NumberReading {
    data class Value(val value: Double, val text: String, val decimals: Int) : NumberReading
    data object Nothing : NumberReading
    data class Other(val text: String, val kind: NotANumber) : NumberReading
}
