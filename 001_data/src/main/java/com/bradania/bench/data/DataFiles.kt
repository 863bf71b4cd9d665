package com.bradania.bench.data

import com.bradania.bench.records.DataFileKind
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.TextEncoding

/** Reads data files into [Table]s. */
object DataFiles {

    /** The largest file [read] accepts, in bytes. */
    const val MAX_BYTES = 200 * 1024 * 1024

    /** The kind of data file [fileName] names; Prism files, .xls workbooks and unknown extensions are refused. */
    fun kindOf(fileName: String): DataFileKind {
        // A null result means the extension is not readable; the checks below only choose which
        // refusal to raise.
        val classified = DataFileKind.of(fileName)
        if (classified != null) return classified
        // No dot gives an empty extension and so UnknownKind; lowercasing makes "DATA.PZFX" a
        // Prism file too.
        when (fileName.substringAfterLast('.', "").lowercase()) {
            "pzf", "pzfx" -> fail(DataException.Reason.PrismFile, fileName)
            "prism" -> fail(DataException.Reason.PrismFile, fileName)
            "xls" -> fail(DataException.Reason.OldOrLockedWorkbook, fileName)
            else -> fail(DataException.Reason.UnknownKind, fileName)
        }
    }

    /** Reads one table from a file's bytes with the given settings. */
    fun read(fileName: String, bytes: ByteArray, settings: ReadSettings): Table {
        // Checked before the kind, so an oversized file reports TooLarge whatever its extension;
        // exactly 209,715,200 bytes still passes.
        if (bytes.size > MAX_BYTES) fail(DataException.Reason.TooLarge, "${bytes.size} bytes")
        return when (kindOf(fileName)) {
            DataFileKind.Workbook ->
                Workbook.open(bytes).table(settings.sheet, settings.headerRow)

            // Bytes that fail to decode raise NotText naming the encoding's id; the header row is
            // applied only after every field becomes a cell.
            DataFileKind.Text ->
                Table.of(cells(rows(bytes, settings.encoding, settings.delimiter)), settings.headerRow)
        }
    }

    /** Decodes a text file and splits it into rows of fields. */
    internal fun rows(bytes: ByteArray, encoding: TextEncoding, delimiter: Delimiter): List<List<String>> =
        DelimitedText.rows(encoding.decode(bytes) ?: fail(DataException.Reason.NotText, "not ${encoding.id} text"), delimiter.char)

    /** Empty fields become [Cell.Empty], all others [Cell.Text]. */
    internal fun cells(rows: List<List<String>>): List<List<Cell>> =
        rows.map { row -> row.map { if (it.isEmpty()) Cell.Empty else Cell.Text(it) } }
}
