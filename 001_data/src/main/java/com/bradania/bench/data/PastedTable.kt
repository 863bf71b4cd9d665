package com.bradania.bench.data

/**
 * A table pasted rather than read from a file, with the settings detected for it.
 */
class PastedTable(
    /** The pasted rows, cell by cell. */
    val rows: List<List<String>>,
    val detection: Detection,
) {
    /**
     * Rebuilt on each access.
     */
    val settings: ReadSettings
        get() = ReadSettings(
            decimal = detection.decimal.value,
            headerRow = detection.headerRow.value,
        )

    /** The rows as CSV, quoting cells that need it. */
    fun csv(): ByteArray {
        // A lone empty cell is quoted so its row doesn't read as a blank line.
        fun cell(row: List<String>, s: String) = if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
                || row.size == 1 && s.isEmpty())
            "\"" + s.replace("\"", "\"\"") + "\""
        else s

        // Every row, including the last, ends in "\n"; no rows give an empty array.
        return rows.joinToString("") { row ->
            row.joinToString(",") { cell(row, it) } + "\n"
        }.toByteArray(Charsets.UTF_8)
    }
}
