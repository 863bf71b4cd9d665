/*
 * Describes one finding about a file, with its severity, kind and message; toString prints the
 * severity id, the file and the message.
 */
package com.bradania.bench.records

data class Problem(
    val severity: Severity,
    val file: String,
    val kind: Kind,
    val message: String,
    val path: String = "",
    val keyword: String = "",
    val hint: String? = null,
) {
    enum class Kind(val id: String) {
        Schema("schema"),
        Parser("parser"),
        Check("check"),
    }

    override fun toString(): String = "${severity.id}: $file: $message"
}
