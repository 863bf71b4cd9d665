package com.bradania.bench.data

import com.bradania.bench.records.DataFileKind
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.TextEncoding

/** How a data file is read. */
data class ReadSettings(
    val encoding: TextEncoding = TextEncoding.Utf8,
    val delimiter: Delimiter = Delimiter.Comma,
    val decimal: DecimalMark = DecimalMark.Point,
    val headerRow: Int = 1,
    /** The sheet to read; null when none is named. */
    val sheet: String? = null,
) {
    /**
     * The recipe entries these settings add up to; defaults for this file type stay out.
     */
    fun recipeKeys(fileName: String): Map<String, Any> {
        // The file kind is decided from the name alone.
        val isText = DataFileKind.of(fileName) == DataFileKind.Text
        return buildMap {
            // Text files have no sheets.
            if (!isText) {
                sheet?.let { put("sheet", it) }
            }
            // Encoding and delimiter apply only to text files, so they are written only for them.
            if (isText && encoding != TextEncoding.Utf8) put("encoding", encoding.id)
            // The delimiter is compared with this file's own default, not with Comma.
            if (isText && delimiter != DataFileKind.defaultDelimiter(fileName)) {
                put("delimiter", delimiter.id)
            }
            // The decimal mark and header row apply to every file kind.
            if (decimal != DecimalMark.Point) put("decimal", decimal.id)
            if (headerRow != 1) put("header_row", headerRow)
        }
    }

    companion object {
        fun of(data: RecipeData) = ReadSettings(
            encoding = data.encoding,
            delimiter = data.delimiter,
            decimal = data.decimal,
            headerRow = data.headerRow,
            sheet = data.sheet,
        )

        /**
         * Only the delimiter depends on the file name, so defaults(name).recipeKeys(name) is
         * always empty.
         */
        fun defaults(fileName: String) = ReadSettings(
            delimiter = DataFileKind.defaultDelimiter(fileName),
        )
    }
}
