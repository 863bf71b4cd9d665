package com.bradania.bench.records

/**
 * A reusable decode recipe: the decisions used to read a data file of a given shape, plus the
 * source file's name and hash.
 */
data class RecipeData(
    val file: String,
    val sha256: String,
    val sheet: String?,
    val encoding: TextEncoding,
    val delimiter: Delimiter,
    val decimal: DecimalMark,
    val headerRow: Int,
    val layout: DataLayout,
    val columns: RecipeColumns,
    val order: List<String>?,
    val labels: Map<String, String>,
    val units: Map<String, String>,
    val missing: List<String>,
    val exclude: List<Exclusion>,
    val eventValues: EventValues?,
    val doseIsLog: Boolean,
    /** Row filters carried with the recipe. */
    val where: Map<String, List<Any>> = emptyMap(),
    /** The recipe's recorded ongoing-unit interpretation; null when none was recorded. */
    val nIs: NUnit? = null
) {
    /**
     * One list shared by all recipes. The missing constructor parameter has no default, so callers
     * must pass this list themselves, and the constructor never substitutes it for an empty list.
     */
    companion object {
        /** Default missing-value tokens. */
        val MISSING = listOf("NA", "NaN", "-")
    }
}
