package com.bradania.bench.plot

/**
 * A warning with a [code], the human-readable [message], and machine-readable
 * context [values].
 */
data class Warning(
    val code: String,
    val message: String,
    val values: Map<String, String>,
) {
    /**
     * Values are stored as their toString() form; for a repeated key, the last pair wins.
     */
    constructor(code: String, message: String, vararg values: Pair<String, Any>) :
            this(code, message, values.associate { (k, v) -> k to v.toString() })
}
