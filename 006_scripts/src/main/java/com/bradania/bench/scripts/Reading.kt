package com.bradania.bench.scripts

import com.bradania.bench.data.Cell
import com.bradania.bench.data.DataFiles
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.data.Table
import com.bradania.bench.figures.LeftOutCell
import com.bradania.bench.records.DataFileKind
import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.ScriptLanguage

/**
 * What a script needs to know about the data it reads: the texts of its cells, the words that
 * stand for missing values, the rows that data.where keeps and the cells that are left out.
 *
 * Everything is worked out once, when the reading is made. The script's language shows only in
 * the few places where R and python read the data differently.
 */
internal class Reading private constructor(
    private val recipe: Recipe,
    private val language: ScriptLanguage,
    private val table: Table,
    private val grid: List<List<String>>?,
    bytes: ByteArray,
    leftOut: List<LeftOutCell>,
) {
    private val isR = language == ScriptLanguage.R
    /**
     * A recipe without data cannot be read, and this fails at once.
     */
    private val data: RecipeData = recipe.data!!
    val isWorkbook: Boolean = grid == null

    val sheet: String? = data.sheet

    /** The file's encoding as the script's language names it; null for a workbook or plain ASCII. */
    val encoding: String? = if (isWorkbook || (bytes.all { it >= 0 } && !data.encoding.id.startsWith("utf-16"))) null else encodingName(bytes)
    val delimiter: Char = data.delimiter.char
    val headerRow: Int = data.headerRow

    /** The text of a delimited file, without a byte order mark; empty for a workbook. */
    private val decoded: String

    /** Physical lines above the heading, as each language counts them. 0 when there is none. */
    val linesAboveHeading: Int
    val linesAboveRows: Int
    val columns: List<String>
    val rowsInFile: Int

    /**
     * The blank is added so that an empty cell always counts as missing, even when data.missing is
     * empty.
     */
    private val missingNames: Set<String> = data.missing.map(DelimitedText::name).toSet() + ""
    private val measured: List<String>
    private val numbers: List<String>
    private val names: List<String>

    /** Every word that stands for an absent value, starting with the blank that is always one. */
    val missing: List<String>

    /** The cells left out of the figure, with their positions as the script counts rows. */
    val excluded: List<Excluded>

    /** For each data.where column, its name and the distinct texts of the cells that match. */
    val where: List<Pair<String, List<String>>>

    /** The name and filter columns that hold merged cells among the rows they are read in. */
    val filled: List<String>

    /** The texts of a name column that differ from the spelling chosen for the same value. */
    val respelled: List<Respelled> get() = respellings

    /** Whether the headings can be used as they are written. */
    val hasPlainHeadings: Boolean
    val hasDecimalComma: Boolean
    val hasTrueMinus: Boolean

    /** The table rows that data.where keeps. */
    private val rows: List<Int>
    private val respellings: MutableList<Respelled> = ArrayList()
    private val spellings = HashMap<Pair<String, String>, String>()

    init {
        decoded = if (isWorkbook) "" else String(bytes, data.encoding.charset).removePrefix(BOM)
        // R counts line breaks inside quoted cells as lines and python does not, so isR is passed
        // as countQuoted. linesAboveHeading stops before the heading record; linesAboveRows stops
        // after it.
        linesAboveHeading = if (headerRow == 0) 0 else physicalLines(decoded, headerRow - 1, isR)
        linesAboveRows = if (headerRow == 0) 0 else physicalLines(decoded, headerRow, isR)
        columns = table.columns
        rowsInFile = table.rows.size
        val c = data.columns
        val wide = data.layout == DataLayout.Wide
        // The columns that hold the measured values.
        measured = when (recipe.kind) {
            // Each kind and layout requires its columns to be set, and a missing one fails here.
            FigureKind.ColumnScatter, FigureKind.BoxViolin -> if (wide) c.groups!! else listOf(c.value!!)
            FigureKind.Paired -> if (wide) c.conditions!! else listOf(c.value!!)
            FigureKind.Xy -> c.series?.values?.flatten() ?: c.y!!
            FigureKind.DoseResponse -> c.series?.values?.flatten() ?: c.response!!
            FigureKind.Survival -> if (wide) c.groups!! else listOf(c.event!!)
            FigureKind.Grouped -> if (wide) c.series!!.values.flatten() else listOf(c.value!!)
            FigureKind.Panels -> emptyList()
        }.map(DelimitedText::name)
        // The x, dose or time column of the figure.
        val positions = listOf(
            if (recipe.kind == FigureKind.Xy) c.x else null,
            if (recipe.kind == FigureKind.DoseResponse) c.dose else null,
            if (recipe.kind == FigureKind.Survival) c.time else null,
        ).filterNotNull().map(DelimitedText::name)
        // The columns that name groups, conditions and subjects.
        names = listOf(
            if (!wide) c.group else null,
            if (recipe.kind == FigureKind.Grouped || (recipe.kind == FigureKind.Paired && !wide)) c.condition else null,
            if (recipe.kind == FigureKind.Paired || recipe.kind == FigureKind.ColumnScatter ||
                recipe.kind == FigureKind.BoxViolin) c.subject else null,
        ).filterNotNull().map(DelimitedText::name)
        // The columns read as numbers; a survival figure's events are not among them.
        numbers = positions + if (recipe.kind != FigureKind.Survival) measured else emptyList()
        // headerRow counts from 1 and 0 means no heading, so the heading sits at grid index
        // headerRow - 1.
        val heading = if (headerRow == 0) null else grid?.get(headerRow - 1)
        hasPlainHeadings = when {
            headerRow == 0 -> false
            // A text file: the heading row is the table's column names, every row below is as
            // wide as it, and no name runs over several lines.
            heading != null -> heading == columns &&
                grid!!.drop(headerRow).all { it.size == heading.size } &&
                columns.none { name -> name.any { it == '\n' || it == '\r' } }
            // A workbook: every name must be a plain word.
            table.unnamed.isEmpty() && workbookReadable() -> true
            else -> false
        }
        // Each filter matches against every row of the file; together they narrow the rows read.
        var used = (1..rowsInFile).toList()
        val found = mutableListOf<Pair<String, List<String>>>()
        for ((column, positive) in data.where) {
            // Each filter is matched against every row of the file, not just the rows earlier
            // filters kept. where therefore lists each filter's matches in the whole file, while
            // used is the intersection.
            val kept = (1..rowsInFile).filter { row ->
                val n = name(row, column)
                positive.any { DelimitedText.isValue(n, it, data.decimal) }
            }
            found += DelimitedText.name(column) to kept.map { said(it, column) }.distinct()
            used = used.filter(kept::contains)
        }
        rows = used
        where = found
        // Only columns whose read rows hold a merged cell are checked and carried down. A filter
        // column is read in every row.
        filled = (names + data.where.keys.map(DelimitedText::name))
            .distinct()
            .filter { column ->
                rowsToRead(column).any { table.cell(it, column) is Cell.Merged }
            }
        for (column in filled) checkFilling(column)
        // The texts read as missing: the blank, the data's missing words, and the text of any read
        // cell whose name is one of those words.
        val pending = mutableSetOf("")
        pending.addAll(data.missing)
        for (column in (measured + positions + names).distinct())
            // A cell whose value is a missing word may still read as different text, such as an
            // untrimmed or reformatted form. That text is added too, so the script treats it as
            // missing.
            for (row in rows) raw(row, column)?.let { text ->
                if (table.cell(row, column).name in missingNames && text !in pending) pending += text
            }
        missing = pending.toList()
        // A filter cannot ask for a word that also stands for a missing value.
        for ((column, keep) in where) if (keep.any(missing::contains)) refuse(
            "data.where asks for a word that also stands for a missing value in the column $column",
        )

        // Only cells with a reason are kept. Their column is changed to the normalised name used
        // everywhere else.
        val kept = leftOut.filter { it.excluded != null }.map { it.copy(column = DelimitedText.name(it.column)) }
        // Left-out rows where a position is neither missing nor a number.
        val wholeRow = kept.map { it.row }.distinct().filter { row ->
            positions.any { p -> raw(row, p)?.let { it !in missing && DelimitedText.number(DelimitedText.name(it), data.decimal) == null } == true }
        }.toSet()
        excluded = kept.map { Excluded(
            it.row, position(it.row), it.column, it.text, it.excluded!!, it.row in wholeRow,
        ) }
        // One spelling per value of each name column, taken from the rows read; the value's own
        // spelling wins if it is written, else the first one seen. The others are reported.
        for (column in names.distinct()) {
            val forms = LinkedHashMap<String, LinkedHashSet<String>>()
            for (row in rows) {
                val key = name(row, column)
                if (key !in missingNames && row !in wholeRow) forms.getOrPut(key) { linkedSetOf() }.add(said(row, column))
            }
            for ((key, writtenForms) in forms) {
                // For example, with texts "ctrl" and "Ctrl" for the value "ctrl", "ctrl" wins even
                // if "Ctrl" comes first.
                val written = if (key in writtenForms) key else writtenForms.first()
                this.spellings[column to key] = written
                for (form in writtenForms) if (form != written) respellings += Respelled(column, form, written)
            }
        }
        // The texts that are read as numbers.
        val froms = numbers.flatMap { column ->
            rows.filter { it !in wholeRow }.map { raw(it, column) }
        }.filterNotNull().filter { it !in missing }
        // Only a text file can hold a decimal comma in its text; a workbook stores numbers.
        hasDecimalComma = !isWorkbook && data.decimal == DecimalMark.Comma && froms.any { ',' in it }
        // The character checked is U+2212, the minus sign, not the ASCII hyphen.
        hasTrueMinus = froms.any { '−' in it }
    }

    /** The text of a cell as the script reads it: empty and merged cells read as the empty string,
     *  and a date or a formula without a result reads as null. */
    private fun raw(row: Int, column: String): String? {
        val cell = table.cell(row, column)
        return when (cell) {
            // Unlike said, raw does not look up a merged cell's first cell, so the merged cell
            // reads as blank.
            Cell.Empty, is Cell.Merged -> ""
            is Cell.Text -> if (isWorkbook && isR) cell.text.trim() else cell.text
            is Cell.Number -> cell.text
            // R keeps the name as it is; python capitalizes only its first letter.
            is Cell.Bool -> if (isR) cell.name else cell.name.lowercase().replaceFirstChar { it.uppercase() }
            is Cell.Error -> cell.code
            is Cell.Date, Cell.Uncalculated -> null
        }
    }

    private fun name(row: Int, column: String): String = when (val cell = table.cell(row, column)) {
        is Cell.Merged -> cell.first.name
        else -> cell.name
    }

    class Excluded(
        val row: Int,
        val position: Int,
        val column: String,
        val text: String,
        val reason: String,
        val wholeRow: Boolean,
    )

    class Respelled(val column: String, val from: String, val to: String)

    /** The spelling chosen for a value of a name column; the value itself if none was chosen. */
    fun spelling(column: String, name: String): String =
        spellings[DelimitedText.name(column) to DelimitedText.name(name)] ?: name

    /** The text of the cell at [row] in [column]. */
    fun textAt(row: Int, column: String): String = said(row, DelimitedText.name(column))

    private fun refuse(detail: String): Nothing =
        throw NoScript(ScriptRefusal.DataForm, detail)

    /** The text a cell reads as; a merged cell reads as the cell it continues. A cell without a
     *  text is refused. */
    private fun said(row: Int, column: String): String {
        val cell = table.cell(row, column)
        return when {
            cell is Cell.Merged -> {
                // The nearest cell above that is not merged.
                val first = (row downTo 1).first { table.cell(it, column) !is Cell.Merged }
                said(first, column)
            }
            else -> raw(row, column) ?: refuse(
                "row $row, column $column: a ${if (cell is Cell.Date) "date" else "formula without a result"} is read in another form",
            )
        }
    }

    /** The rows a column is read in: every row for a column that data.where filters on, else the
     *  rows that data.where keeps. */
    private fun rowsToRead(column: String): List<Int> =
        if (column in data.where.keys.map(DelimitedText::name)) (1..table.rows.size).toList() else rows

    /** Refuses a column with merged cells that cannot be carried down: a merged cell that continues
     *  one above the table, an empty cell below a merged one in a read row with a measured value,
     *  or a first row with nothing in it. */
    private fun checkFilling(column: String) {
        var group: String? = null
        for (row in 1..rowsInFile) {
            val cell = table.cell(row, column)
            if (cell.name.isNotEmpty()) group = cell.name
            if (cell is Cell.Merged) {
                // A merged cell must continue the last non-empty name above it. If the group
                // differs or is still null, the merge began above row 1.
                if (group != cell.first.name) refuse(
                    "row $row, column $column: the merged cell begins above the table",
                )
            } else if (cell == Cell.Empty && row in rows) {
                // Empty cells above the first name are left to the first-row check below.
                if (group == null) continue
                // An empty cell is refused only in a row that is read and has a measured value. In
                // rows that are all missing, the gap does no harm.
                if (measured.any { table.cell(row, it).name !in missingNames }) refuse(
                    "row $row, column $column is empty below a merged cell",
                )
            }
        }
        if (table.cell(1, column).name.isEmpty()) refuse(
            "column $column has merged cells and nothing in its first row",
        )
    }

    /** Whether a workbook's headings can be used as they are written. */
    private fun workbookReadable(): Boolean {
        // Every name is a non-blank word on one line that is not a number, and none looks like
        // a numbered repeat such as "d.1".
        return columns.all { it.isNotBlank() && DelimitedText.number(it, DecimalMark.Point) == null && '\n' !in it } &&
            columns.none { it.matches(Regex(""".*\.[0-9]+""")) }
    }

    private fun position(row: Int): Int {
        // R and workbooks count every row.
        if (isR || grid == null) return row
        // Lines holding only blanks among the rows up to this one are not counted.
        return row - grid.drop(headerRow)
            .take(row)
            .count { it.size == 1 && it[0].isNotEmpty() && it[0].isBlank() && '\n' !in it[0] }
    }

    /** The encoding's name as R or python spells it; windows-1252 for any other encoding. */
    private fun encodingName(bytes: ByteArray): String {
        // The byte order mark is found by decoding, so it works the same for UTF-8 and for both
        // UTF-16 byte orders.
        val bom = String(bytes, data.encoding.charset).startsWith(BOM)
        return when (data.encoding.id) {
            "euc-kr" -> if (isR) "CP949" else "cp949"
            "gb18030" -> if (isR) "GB18030" else "gb18030"
            "big5" -> if (isR) "CP950" else "cp950"
            "utf-8" ->
                if (bom) if (isR) "UTF-8-BOM" else "utf-8-sig"
                else if (isR) "UTF-8" else "utf-8"
            // With a byte order mark, python's utf-16 takes the byte order from it.
            "utf-16be" ->
                if (isR) "UTF-16BE" else if (bom) "utf-16" else "utf-16-be"
            "utf-16le" ->
                if (isR) "UTF-16LE" else if (bom) "utf-16" else "utf-16-le"
            "shift_jis" -> if (isR) "CP932" else "cp932"
            else -> if (isR) "CP1252" else "cp1252"
        }
    }

    companion object {
        private const val BOM = "\uFEFF"

        /** Reads the recipe's data file from [bytes]. */
        fun of(
            recipe: Recipe,
            language: ScriptLanguage,
            bytes: ByteArray,
            leftOut: List<LeftOutCell>,
        ): Reading {
            val data = recipe.data!!
            val table = DataFiles.read(data.file, bytes, ReadSettings.of(data))
            // A null grid is what marks a workbook throughout this class.
            val grid = if (DataFileKind.of(data.file) == DataFileKind.Workbook) null else
                DelimitedText.rows(data.encoding.decode(bytes)!!, data.delimiter.char)
            return Reading(recipe, language, table, grid, bytes, leftOut)
        }

        /**
         * The physical lines before record number [records] of [text]. Blank lines belong to no
         * record; a line break inside quotes counts only when [countQuoted] is set.
         */
        internal fun physicalLines(text: String, records: Int, countQuoted: Boolean): Int {
            var lines = 0
            var found = 0
            var start = 0
            while (start < text.length) {
                var cell = start
                var quotes = false
                var ends = 0
                while (cell < text.length) {
                    val c = text[cell]
                    // A doubled quote inside a quoted field flips the flag twice, so it leaves the
                    // field open; only a lone quote opens or closes one.
                    if (c == '"') quotes = !quotes
                    if (c == '\n' || c == '\r') {
                        // CR LF is one line break, so the LF is skipped here rather than counted
                        // again.
                        if (c == '\r' && cell + 1 < text.length && text[cell + 1] == '\n') cell++
                        if (!quotes || countQuoted) ends++
                        if (!quotes) break
                    }
                    cell++
                }
                // A record that begins with a line break is a blank line: its lines are counted
                // but it is not a record. For "a\n\nb" and records 1 this returns 2.
                if (text[start] != '\n' && text[start] != '\r') {
                    // Records are counted from 0, so with records 1 and "a\nb\n" this stops at "b"
                    // after 1 line.
                    if (found == records) return lines
                    found++
                }
                // Holds the closing break and, when countQuoted is set, the breaks inside quotes.
                // A record ending the text without a break adds none.
                lines += ends
                start = cell + 1
            }
            return lines
        }
    }
}
