package com.bradania.bench.data

import com.bradania.bench.records.NameTable
import com.bradania.bench.records.WorkbookNames
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.zip.ZipInputStream
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamReader
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * A workbook, read from the parts of its zip archive. Nothing outside the archive is
 * opened: external relationships are skipped and external entities refused. Only the
 * parts the reader uses are kept, in memory.
 */
class Workbook private constructor(
    private val parts: Map<String, ByteArray>,
    private val limits: WorkbookLimits,
) {
    /** One sheet and where its rows are. */
    data class Sheet(val name: String, val isHidden: Boolean, internal val part: String)

    /**
     * One sheet's values as they sit in it, every row brought to the width of the widest.
     * [hidden] holds the 1-based rows the file marks hidden, within the grid's height.
     */
    class Grid(val rows: List<List<Cell>>, val hidden: Set<Int>)

    /** The sheets, in workbook order. */
    val sheets: List<Sheet>

    private val isDate1904: Boolean
    private val sharedText: List<String>
    private val formats: List<NumberFormat>

    init {
        /* Where the workbook part is, read from the package's root relationships. */
        val rootRelation = relations("")
            .values
            .firstOrNull { it.type.endsWith("/officeDocument") }
        val main = rootRelation?.target ?: broken("it has no workbook part")

        /* The sheets, in order, and the names a caller finds a sheet by. */
        val relation = relations(main)
        var epoch = false
        val sheets = mutableListOf<Sheet>()
        read(main) { reader ->
            if (reader.localName == "workbookPr")
                epoch = isTrue(reader.attribute("date1904"))
            if (reader.localName == "sheet") {
                // A sheet whose relationship is missing, or is not a worksheet, is left out of the
                // list.
                val id = reader.attribute("id")?.let { relation[it] }
                    ?: return@read
                if (!id.type.endsWith("/worksheet")) return@read
                // Any state other than "visible" counts as hidden. A missing state is visible.
                val hidden = reader.attribute("state")
                    ?.let { it != "visible" } ?: false

                sheets += Sheet(
                    name = reader.attribute("name") ?: "",
                    isHidden = hidden,
                    part = id.target,
                )
            }
        }
        this.sheets = sheets
        isDate1904 = epoch

        /* What the cells count on: the shared text they name by index, and the number
           formats of the cell styles. */
        sharedText = relation
            .values
            .firstOrNull { it.type.endsWith("/sharedStrings") }
            ?.let { sharedText(it.target) } ?: emptyList()
        formats = relation
            .values
            .firstOrNull { it.type.endsWith("/styles") }
            ?.let { formats(it.target) } ?: emptyList()
    }

    /**
     * Reads the sheet named [sheet] — the first if none is named — as a grid, every cell
     * of its extent, every row as wide as the widest.
     */
    internal fun grid(sheet: String?): Grid {
        // A null name picks the first sheet. A name that matches nothing, or a workbook with no
        // sheets, fails as NoSheet.
        val chosen = if (sheet != null) sheets.firstOrNull { it.name == sheet } else sheets.firstOrNull()
        if (chosen == null)
            fail(DataException.Reason.NoSheet, "no sheet ${sheet ?: ""}")
        return SheetReader(chosen).grid()
    }

    /**
     * Reads the sheet named [sheet] — the first if none is named — as a [Table] with its
     * header at [headerRow].
     */
    fun table(sheet: String?, headerRow: Int): Table {
        val grid = grid(sheet)
        return Table.of(grid.rows, headerRow, grid.hidden)
    }

    /** One relationship out of a part: its type, and the part it points at. */
    private class Relation(val type: String, val target: String)

    /** The relationships a part keeps, read from its .rels file, external ones skipped.
     *  Empty where there is none. */
    private fun relations(part: String): Map<String, Relation> {
        /**
         * For "xl/workbook.xml" this gives "xl/_rels/workbook.xml.rels". For the package root ""
         * it gives "_rels/.rels".
         */
        val folder = part.substringBeforeLast('/', missingDelimiterValue = "")
        val file = (if (folder.isEmpty()) "" else "$folder/") +
            "_rels/" + part.substringAfterLast('/') + ".rels"
        /**
         * The lookup is lowercased to match the keys unpack stored. A part with no .rels file
         * simply has no relationships.
         */
        if (file.lowercase() !in parts) return emptyMap()

        val map = mutableMapOf<String, Relation>()
        read(file) { reader ->
            if (reader.localName != "Relationship" ||
                reader.attribute("TargetMode") == "External"
            ) return@read

            // A relationship with no Id is keyed "". A later duplicate Id replaces the earlier
            // one.
            map[reader.attribute("Id") ?: ""] = Relation(
                type = reader.attribute("Type") ?: "",
                target = resolve(folder, reader.attribute("Target") ?: ""),
            )
        }
        return map
    }

    /** A relationship's target, named against the folder of the part it is in. */
    private fun resolve(folder: String, target: String): String {
        // Part keys carry no leading slash, so "/xl/workbook.xml" becomes "xl/workbook.xml".
        if (target.startsWith("/")) return target.removePrefix("/")
        // With folder "xl/worksheets" and target "../sharedStrings.xml", the result is
        // "xl/sharedStrings.xml". A ".." above the root is dropped rather than failing.
        val path = ArrayDeque(folder.split("/").filter { it.isNotEmpty() })
        for (piece in target.split("/"))
            when (piece) {
                ".." -> path.removeLastOrNull()
                "." -> {}
                else -> path += piece
            }
        return path.joinToString("/")
    }

    /**
     * Stream-reads one part, handing each start element to [element]. A document type
     * declaration or an entity breaks the workbook, and so does a part that fails to parse.
     */
    private fun read(part: String, element: (XMLStreamReader) -> Unit) {
        val bytes = parts[part.lowercase()] ?: broken("$part is not in it")
        try {
            val reader = XML.createXMLStreamReader(bytes.inputStream())
            while (reader.hasNext())
                when (reader.next()) {
                    XMLStreamConstants.START_ELEMENT -> element(reader)
                    XMLStreamConstants.DTD,
                    XMLStreamConstants.ENTITY_REFERENCE,
                    XMLStreamConstants.ENTITY_DECLARATION,
                        -> broken("$part has a document type declaration")
                }
        } catch (failure: XMLStreamException) {
            broken("$part: ${failure.message?.lines()?.first()}", failure)
        }
    }

    /**
     * Attributes match by local name alone, so the relationship id written "r:id" is found as
     * "id".
     */
    private fun XMLStreamReader.attribute(name: String): String? =
        (0..<attributeCount)
            .firstOrNull { getAttributeLocalName(it) == name }
            ?.let { getAttributeValue(it) }

    /**
     * What an element holds, its text as run after run in the file writes it. What sits
     * inside a phonetic run — the guide reading of the text before it — is no part of the
     * value it is written over, and is dropped.
     */
    private fun XMLStreamReader.text(): String {
        val out = StringBuilder()
        var depth = 1
        // Called on "t" or "v", the text is read at once. Called on "si" or "is", only the inner
        // "t" runs count. The depth count leaves the reader on this element's own end tag.
        var inText = localName == "t" || localName == "v"
        var phonetic = 0
        while (depth > 0) when (next()) {
            XMLStreamConstants.START_ELEMENT -> {
                depth += 1
                // A phonetic run holds its own "t". While inside one, its text is not appended.
                if (localName == "rPh") phonetic += 1
                if (localName == "t") inText = true
            }
            XMLStreamConstants.END_ELEMENT -> {
                depth -= 1
                if (localName == "rPh") phonetic -= 1
                if (localName == "t") inText = false
            }
            XMLStreamConstants.CHARACTERS,
            XMLStreamConstants.CDATA,
            XMLStreamConstants.SPACE,
                -> if (inText && phonetic == 0) out.append(text)
            // Entity references stay unreplaced, so they arrive as events. Any of them breaks the
            // workbook.
            XMLStreamConstants.ENTITY_REFERENCE,
            XMLStreamConstants.DTD,
                -> broken("an entity")
        }
        return out.toString()
    }

    /** Text the file wrote with a character that has no place in its markup, as
     *  `_x<4-digit hex>_`, back with the character itself. */
    private fun unescaped(text: String): String =
        if ("_x" !in text) text
        else ESCAPE.replace(text) { match -> match.groupValues[1].toInt(16).toChar().toString() }

    /** The shared text that cells name by its index. */
    private fun sharedText(part: String): List<String> {
        val list = mutableListOf<String>()
        read(part) { reader ->
            if (reader.localName == "si")
                list += unescaped(reader.text())
        }
        return list
    }

    /** The number format of each cell style, by the style's index. */
    private fun formats(part: String): List<NumberFormat> {
        val codes = mutableMapOf<Int, String>()
        val cells = mutableListOf<Int>()
        var inCells = false
        read(part) { reader ->
            when (reader.localName) {
                "numFmt" -> codes[reader.attribute("numFmtId")?.toIntOrNull() ?: -1] = reader.attribute("formatCode") ?: ""
                "cellXfs" -> inCells = true
                "cellStyleXfs", "dxfs", "cellStyles" -> inCells = false
                "xf" -> if (inCells) cells += reader.attribute("numFmtId")?.toIntOrNull() ?: 0
            }
        }
        // Built-in ids have no code here and get null.
        return cells.map { NumberFormat.of(it, codes[it]) }
    }

    /** One sheet being read: its cells, its hidden rows, and what its merged ranges carry,
     *  made accountable to one ceiling as they are taken. */
    private inner class SheetReader(private val sheet: Sheet) {
        /**
         * Rows and columns are sorted, so the last entry is the highest number in the extent.
         */
        private val rows = sortedMapOf<Int, MutableMap<Int, Cell>>()
        private val hidden = linkedSetOf<Int>()
        private val merged = mutableListOf<List<Int>>()
        private var cells = 0
        private var row = 0
        private var column = 0

        /** Every cell of the extent, every row as wide as the widest. */
        fun grid(): Grid {
            read(sheet.part) { reader ->
                when (reader.localName) {
                    "row" -> {
                        // A row with no "r" follows the one before it.
                        row = reader.attribute("r")?.toIntOrNull() ?: (row + 1)
                        column = 0

                        if (row !in 1..MAX_ROW)
                            broken("a row ${reader.attribute("r")}")

                        if (isTrue(reader.attribute("hidden"))) hidden += row
                    }
                    "c" -> cell(reader)
                    "mergeCell" -> reader.attribute("ref")?.range()
                        ?.let { merged += it }
                }
            }
            // Merging runs before the extent is measured, so filled ranges widen it.
            merge()

            /* The extent is what the file's cells take, not what a declared
               dimension claims: a lying dimension buys nothing. */
            val height = rows.entries.lastOrNull { (_, row) ->
                row.values.any { it.isTaken }
            }?.key ?: 0
            val width = rows.values
                .maxOfOrNull { row -> row.entries.lastOrNull { it.value.isTaken }?.key ?: 0 } ?: 0
            // The product is taken in Long, because 1,048,576 × 16,384 overflows an Int.
            if (height.toLong() * width > limits.area)
                fail(DataException.Reason.TooLarge, "${sheet.name}: $height rows × $width columns")

            val empty = List(width) { Cell.Empty }
            return Grid(
                rows = (1..height).map { number ->
                    rows[number]?.let { row -> (0..<width).map { row[it + 1] ?: Cell.Empty } }
                        ?: empty
                },
                hidden = hidden.filter { it <= height }.toSet(),
            )
        }

        /** Whether a cell claims its place in the extent: it carries a value, or is a
         *  number never worked out. */
        private val Cell.isTaken: Boolean
            get() = name.isNotEmpty() || this == Cell.Uncalculated

        private fun cell(reader: XMLStreamReader) {
            // A cell with no "r" takes the column after the previous cell.
            reader.attribute("r")?.let { column = reference(it)?.second ?: broken("a cell $it") } ?: run { column++ }
            /* A cell past the last column, or before the first row, has no place.
               A sign it is broken. */
            if (column !in 1..MAX_COLUMN || row == 0)
                broken("a cell in column $column")

            val kind = reader.attribute("t") ?: "n"
            /* The style index picks the number format; General where there is none. */
            val format = reader.attribute("s")?.toIntOrNull()?.let { formats.getOrNull(it) } ?: NumberFormat.general

            /* The value, the inline text, and whether a formula is there; the formula
               text itself is skipped. */
            var value: String? = null
            var inline: String? = null
            var isFormula = false
            // Each nested text() call consumes through its element's end tag. This loop only sees
            // the cell's own children and stops at the cell's end tag.
            while (true) when (reader.next()) {
                XMLStreamConstants.START_ELEMENT -> when (reader.localName) {
                    "v" -> value = reader.text()
                    "f" -> {
                        isFormula = true
                        // The formula text is read through to its end and thrown away.
                        reader.text()
                    }
                    "is" -> inline = reader.text()
                }
                XMLStreamConstants.END_ELEMENT -> if (reader.localName == "c")
                    break
                XMLStreamConstants.ENTITY_REFERENCE,
                XMLStreamConstants.DTD,
                    -> broken("an entity")
            }

            // This comes before the null check because inline text sits in "is", not "v".
            val cell: Cell = when {
                /* Inline text carries its own value, with no shared text to look up. */
                kind == "inlineStr" ->
                    (inline ?: value ?: "").let { unescaped(it) }.text()

                // A formula with no cached value still takes a place in the extent.
                value == null ->
                    if (isFormula) Cell.Uncalculated else Cell.Empty

                else -> when (kind) {
                    "s" -> value.trim().toIntOrNull()?.let { sharedText.getOrNull(it) }
                        ?.text()
                        ?: broken("a cell names a shared text $value that is not there")
                    "str" -> unescaped(value).text()
                    "b" -> Cell.Bool(isTrue(value.trim()))
                    "e" -> Cell.Error(value.trim())
                    "d" -> Cell.Date(value.trim())
                    else -> number(value.trim(), format)
                }
            }

            /* A cell that carries nothing is no cell at all. */
            if (cell == Cell.Empty) return
            cells += 1
            if (cells > limits.cells)
                fail(DataException.Reason.TooLarge, "${sheet.name}: more than ${limits.cells} cells")
            // A second cell at the same place replaces the first but is counted again.
            rows.getOrPut(row) { sortedMapOf() }[column] = cell
        }

        /** Text, or the empty cell where there is none. */
        private fun String.text(): Cell = if (isEmpty()) Cell.Empty else Cell.Text(this)

        /** A value tagged a number: a date where its format shows one, else a finite
         *  number, else text. */
        private fun number(text: String, format: NumberFormat): Cell {
            if (text.isEmpty()) return Cell.Empty
            /* A value that is no finite double is kept as text. */
            val value = text.toDoubleOrNull()
                ?.takeIf { it.isFinite() }
                ?: return Cell.Text(text)

            // A date out of range falls through and is kept as a number.
            if (format.isDate || format.isElapsed)
                date(value, format.isElapsed)?.let { return Cell.Date(it) }

            /* The shortest digits that give back the double; the decimals come from the
               format where it sets them. */
            val shortest = Numbers.shortest(value)
            return Cell.Number(
                value = value,
                text = shortest,
                decimals = format.decimals ?: shortest.substringAfter('.', "").length,
            )
        }

        /** The text of a date or elapsed-time serial; `null` where it is out of range. */
        private fun date(serial: Double, isElapsed: Boolean): String? {
            if (serial < 0 || serial >= MAX_SERIAL) return null
            // Serial 1.5 gives 129,600 seconds.
            val seconds = (serial * 86400).roundToLong()

            if (isElapsed) {
                val elapsed = Duration.ofSeconds(seconds)
                // Hours do not wrap at a day, so elapsed serial 1.5 gives "36:00:00".
                return "%d:%02d:%02d".format(
                    elapsed.toHours(), elapsed.toMinutesPart(), elapsed.toSecondsPart())
            }

            /* Below one day, in the 1900 system, it is only a clock time. */
            if (serial < 1 && !isDate1904)
                // A serial just under 1 can round to 86,400 seconds, which ofSecondOfDay rejects.
                // The value is clamped to 23:59:59.
                return LocalTime.ofSecondOfDay(seconds.coerceAtMost(86399)).time()

            // For example, serial 1 gives 1900-01-01, serial 2.5 gives 1900-01-02T12:00:00, and
            // serial 61 gives 1900-03-01.
            val epoch = when {
                isDate1904 -> EPOCH_1904
                /* Serials before 60 come before the 29 February 1900 the 1900 system
                   counts, so they start a day later. */
                floor(serial) < 60 -> EPOCH_1900.plusDays(1)
                else -> EPOCH_1900
            }
            val moment = epoch.plusSeconds(seconds)
            // A moment at exactly midnight is written as a date alone.
            return if (moment.toLocalTime() == LocalTime.MIDNIGHT) moment.toLocalDate().toString()
            else "${moment.toLocalDate()}T${moment.toLocalTime().time()}"
        }

        private fun LocalTime.time(): String =
            "%02d:%02d:%02d".format(hour, minute, second)

        /**
         * Fills each merged range with its top-left cell, every filled cell counted
         * against the cell limit.
         */
        private fun merge() {
            for (range in merged) {
                val firstRow = range[0]
                val firstColumn = range[1]
                val lastRow = range[2]
                val lastColumn = range[3]
                // Only a range whose top-left cell is stored is filled.
                val value = (rows[firstRow] ?: continue)[firstColumn] ?: continue
                // The whole area is checked before any filling, so a huge range fails at once
                // instead of cell by cell.
                if ((lastRow - firstRow + 1L) * (lastColumn - firstColumn + 1L) > limits.cells)
                    fail(DataException.Reason.TooLarge, "${sheet.name}: a merged cell over everything")
                for (ofRow in firstRow..lastRow) for (ofColumn in firstColumn..lastColumn) {
                    if (ofRow != firstRow || ofColumn != firstColumn)
                        // The fill replaces any cell already inside the range.
                        rows.getOrPut(ofRow) { sortedMapOf() }[ofColumn] = Cell.Merged(value)
                    // Every place in the range counts, the top-left included.
                    cells += 1
                    if (cells > limits.cells)
                        fail(DataException.Reason.TooLarge, "${sheet.name}: more than ${limits.cells} cells")
                }
            }
        }

        private fun String.range(): List<Int>? {
            // "A1:C3" gives [1, 1, 3, 3]. A lone reference with no colon is no range.
            val (first, last) = split(":").takeIf { it.size == 2 }
                ?: return null
            val (firstRow, firstColumn) = reference(first) ?: return null
            val (lastRow, lastColumn) = reference(last) ?: return null
            /* A reversed range carries nothing to fill over. */
            if (firstRow > lastRow || firstColumn > lastColumn) return null
            return listOf(firstRow, firstColumn, lastRow, lastColumn)
        }

        /** A cell's row and column from an A1-style reference; `null` outside the
         *  sheet's bounds. */
        private fun reference(text: String): Pair<Int, Int>? {
            val (letters, digits) = REFERENCE.matchEntire(text)?.destructured
                ?: return null
            val row = digits.toInt()
            // "AB" gives 1 × 26 + 2 = 28, and "XFD" gives 16,384, the last column.
            val column = letters.fold(0) { acc, of -> acc * 26 + (of.uppercaseChar() - 'A' + 1) }
            // The pattern allows up to 7 digits, so the row bound is checked here.
            return (row to column).takeIf { row in 1..MAX_ROW && column in 1..MAX_COLUMN }
        }
    }

    companion object : WorkbookNames {

        private const val MAX_ROW = 1_048_576
        private const val MAX_COLUMN = 16_384
        /** Serials at or past this lie beyond the last date a workbook can hold. */
        private const val MAX_SERIAL = 2_958_466.0
        private val EPOCH_1900 = LocalDateTime.of(1899, 12, 30, 0, 0)
        private val EPOCH_1904 = LocalDateTime.of(1904, 1, 1, 0, 0)

        private val REFERENCE = Regex("""([A-Za-z]{1,3})([0-9]{1,7})""")
        private val ESCAPE = Regex("_x([0-9A-Fa-f]{4})_")
        /** Parts the reader never uses: drawings, charts, media, pivot caches, comments,
         *  embedded objects and the like. */
        private val UNUSED = Regex(
            """(?:.*/)?(?:drawings|charts|chartsheets|media|theme|pivottables|""" +
                """pivotcache|externallinks|customxml|comments|threadedcomments|""" +
                """persons|printersettings|ctrlprops|activex|embeddings)/.*|docprops/.*""")

        /** The document type declaration and entity resolution off, for every parse. */
        private val XML = XMLInputFactory.newDefaultFactory().apply {
            setProperty(XMLInputFactory.SUPPORT_DTD, false)
            setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
            setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false)
            // Coalescing delivers adjacent text as one event, so text() appends whole runs.
            setProperty(XMLInputFactory.IS_COALESCING, true)
            // Any attempt to resolve an outside entity breaks the workbook instead of fetching it.
            setXMLResolver { _, _, _, _ -> broken("an external entity") }
        }

        fun open(bytes: ByteArray): Workbook = open(bytes, WorkbookLimits())

        internal fun open(bytes: ByteArray, limits: WorkbookLimits): Workbook {
            /* A compound file, as old or locked workbooks are. */
            if (bytes.size >= 8 && bytes.copyOf(8).contentEquals("D0CF11E0A1B11AE1".hexToByteArray()))
                fail(DataException.Reason.OldOrLockedWorkbook)
            // A zip archive starts with "PK". Anything else is refused before unpacking.
            if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte())
                broken("not a zip file")
            return Workbook(unpack(bytes, limits), limits)
        }

        /** The used parts of the archive, accounted to the ceilings as they come; one
         *  under the same name twice a broken archive. */
        private fun unpack(bytes: ByteArray, limits: WorkbookLimits): Map<String, ByteArray> {
            val map = mutableMapOf<String, ByteArray>()
            var total = 0L
            // One buffer serves every entry. Unused entries are read through only to be measured.
            val buffer = ByteArray(65536)
            try {
                ZipInputStream(bytes.inputStream()).use { zip ->
                    var count = 0
                    while (true) {
                        val entry = zip.nextEntry
                        if (entry == null) break
                        count += 1
                        if (count > limits.parts) fail(DataException.Reason.TooLarge, "more than ${limits.parts} parts")
                        // Names are kept lower-cased and without a leading slash, so every lookup
                        // lowercases too.
                        val name = entry.name.removePrefix("/").lowercase()
                        val isUsed = !entry.isDirectory
                            && (name.endsWith(".xml") || name.endsWith(".rels"))
                            && !name.matches(UNUSED)
                        val out = ByteArrayOutputStream()
                        while (true) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            // Bytes of every entry count toward the ceiling, used or not. A large
                            // media file that is never kept can still fail the workbook.
                            total += read
                            if (total > limits.unpackedBytes)
                                fail(DataException.Reason.TooLarge, "unpacks to more than ${limits.unpackedBytes} bytes")
                            if (isUsed) out.write(buffer, 0, read)
                        }
                        // This check runs after lowercasing, so "xl/Workbook.xml" and
                        // "xl/workbook.xml" collide and break the archive.
                        if (isUsed && map.put(name, out.toByteArray()) != null) broken("$name is in it twice")
                    }
                }
            } catch (failure: IOException) {
                broken("not a zip file that can be read: ${failure.message}", failure)
            } catch (failure: IllegalArgumentException) {
                // DataException is itself an IllegalArgumentException, so a size failure raised
                // inside the loop lands here. It is rethrown as it is, so its reason is not turned
                // into a broken workbook.
                if (failure is DataException) throw failure
                broken("not a zip file that can be read: ${failure.message}", failure)
            }
            return map
        }

        /** What counts as yes in the file's attributes and values. */
        private fun isTrue(value: String?): Boolean = value == "1" || value == "true" || value == "on"

        private fun broken(detail: String, cause: Throwable? = null): Nothing =
            fail(DataException.Reason.BrokenWorkbook, detail, cause)

        override fun read(bytes: ByteArray, sheet: String?, headerRow: Int): NameTable =
            try {
                val grid = open(bytes).grid(sheet).rows
                /* Trailing rows and columns with no names in them are dropped. */
                val height = grid.indexOfLast { row -> row.any { it.name.isNotEmpty() } } + 1
                val width = grid.maxOfOrNull { row -> row.indexOfLast { it.name.isNotEmpty() } + 1 } ?: 0
                NameTable.of(
                    rows = grid.take(height).map { row ->
                        row.take(width).map { cell ->
                            (if (cell is Cell.Merged) cell.first else cell).name
                        }
                    },
                    headerRow = headerRow,
                )
            } catch (error: DataException) {
                // Only a missing sheet reports which sheet it was.
                throw WorkbookNames.Unreadable(
                    words = error.detail.takeIf { error.reason == DataException.Reason.NoSheet },
                    cause = error,
                )
            }
    }
}
