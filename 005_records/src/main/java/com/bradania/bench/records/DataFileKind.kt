package com.bradania.bench.records

/** What a data file is, by its suffix. */
enum class DataFileKind {
    Text,
    Workbook,
    ;

    companion object {
        /** `null` for any other suffix. */
        fun of(fileName: String): DataFileKind? =
            when (extension(fileName)) {
                "csv", "tsv", "txt" -> Text
                "xlsx", "xlsm" -> Workbook
                else -> null
            }

        /** The separator a first look shows: a comma for csv, a tab for everything else. */
        fun defaultDelimiter(fileName: String): Delimiter = if (extension(fileName) == "csv") Delimiter.Comma else Delimiter.Tab

        /**
         * No dot gives "", which is no kind and a tab separator. "DATA.CSV" reads as csv.
         */
        private fun extension(fileName: String): String = fileName.substringAfterLast('.', "").lowercase()
    }
}
