package com.bradania.bench.data

/**
 * A finding about how a table's values may be read: its kind, the column
 * it concerns (if any) and the 1-based rows involved.
 */
data class TableNote(
    val kind: Kind,
    val column: String?,
    val rows: List<Int>,
) {
    /** Kinds of note, each with a stable [id]. */
    enum class Kind(val id: String) {
        /** A column with text that reads as dates. */
        NamesTurnedIntoDates("names_turned_into_dates"),
        /** Numeric-looking text in a numeric column. */
        NumbersAsText("numbers_as_text"),
        /** Rows marked as hidden. */
        HiddenRows("hidden_rows"),
        /** Rows labelled with summary statistics. */
        SummaryRows("summary_rows"),
    }
}
