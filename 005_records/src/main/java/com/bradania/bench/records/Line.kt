/*
 * Holds one line's text and its ending, plus a normalized copy computed once.
 */
package com.bradania.bench.records

data class Line(val text: String, val end: String) {
    val normalized: String = nfc(text)
}
