package com.bradania.bench.scripts

/**
 * The languages and packages a script is checked against.
 */
object CheckedWith {
    /** The R release this module was checked against. */
    const val R: String = "4.6.2"

    /**
     * Maps each R package name to the version it was checked at.
     */
    val rPackages: Map<String, String> = mapOf(
        "survival" to "3.8.12",
        "readxl" to "1.6.0",
    )

    /** The Python release this module was checked against. */
    const val PYTHON: String = "3.14.3"

    /**
     * Maps each Python package name to the version it was checked at.
     */
    val pythonPackages: Map<String, String> = mapOf(
        "numpy" to "2.5.5",
        "pandas" to "3.1.2",
        "scipy" to "1.18.1",
        "statsmodels" to "0.15.0",
        "matplotlib" to "3.11.2",
        "openpyxl" to "3.1.5",
    )
}
