package com.bradania.bench.workbench

import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.TextEncoding

/**
 * The choices made while importing a file.
 *
 * @property title Free text to record on the recipe; null when there is none.
 * @property figureName The participant's name for the figure; null when none is chosen.
 */
data class ImportChoices(
    val encoding: TextEncoding? = null,
    val delimiter: Delimiter? = null,
    val decimal: DecimalMark? = null,
    val headerRow: Int? = null,
    val sheet: String? = null,
    val shape: TableShape? = null,
    val uses: Map<String, ColumnUse>? = null,
    val missing: Set<String> = emptySet(),
    val leftOut: Map<CellPlace, LeftOutValue> = emptyMap(),
    val toCorrect: Set<CellPlace> = emptySet(),
    val events: Map<String, Boolean> = emptyMap(),
    val nIs: NUnit? = null,
    val title: String? = null,
    val figureName: String? = null,
) {
    /**
     * Lookup is by exact text: "1" and "true" read as true, "0" and "false" as false. Any other
     * text, such as "TRUE", " 1" or "yes", has no entry, so a lookup returns null.
     */
    companion object {
        /** Text values read as event flags. */
        val FORMAT_EVENTS: Map<String, Boolean> = mapOf(
            "1" to true,
            "true" to true,
            "0" to false,
            "false" to false,
        )
    }
}
