package com.bradania.bench.data

/**
 * A problem found in a data file, located by row and column where they are known.
 */
data class DataProblem(
	val kind: Kind,
	val row: Int?,
	val column: String?,
	val text: String,
	val number: NotANumber? = null,
	val known: List<String> = emptyList(),
) {
	/**
	 * Each kind carries a fixed snake_case id apart from its constant name, so renaming a constant
	 * leaves its id unchanged.
	 */
	enum class Kind(val id: String) {
		NoColumn("no_column"),
		ColumnTwice("column_twice"),
		NoRow("no_row"),
		ExcludesNothing("excludes_nothing"),
		UnknownValue("unknown_value"),
		NoRowsLeft("no_rows_left"),
		UnknownName("unknown_name"),
		NotANumber("not_a_number"),
		ValueWithoutPlace("value_without_place"),
		UnknownEvent("unknown_event"),
		SubjectTwice("subject_twice"),
		NoValues("no_values");
	}
}
