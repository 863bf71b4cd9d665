/*
 * Tests the data pipeline end to end: detecting how a file or paste is encoded and laid out,
 * reading it into a Table, storing it in a research folder, and turning a suggestion into resolved
 * figure data. The read helper mirrors the order the code needs, where Detection.of runs first and
 * DataFiles.read then uses the settings it found. Failures are checked through the DataException
 * reason, not the message.
 */
package com.bradania.bench.data

import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.Exclusion
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.TextEncoding
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DataJobsTest {
    /**
     * JUnit gives each test a fresh empty directory here, so the folder tests start with no data
     * files.
     */
    @TempDir lateinit var root: Path

    /**
     * Passes the detected settings straight to DataFiles.read, so a wrong guess shows up as a
     * wrong table.
     */
    private fun read(name: String, bytes: ByteArray, locale: Locale? = null): Pair<Detection, Table> =
        Detection.of(name, bytes, locale).let { it to DataFiles.read(name, bytes, it.settings) }

    /**
     * Fails the test unless the block throws DataException, and returns only its reason.
     */
    private fun reason(block: () -> Unit) = assertThrows<DataException> { block() }.reason

    @Test
    fun `reads a UTF-8 csv`() {
        // Plain UTF-8 with commas and point decimals is expected to equal the default
        // ReadSettings. Row 1 is the first row under the header.
        val (found, table) = read("a.csv", "group,value\nA,1.5\nB,2\n".toByteArray())
        assertEquals(ReadSettings(), found.settings)
        assertTrue(found.isSure)
        assertEquals(listOf("group", "value"), table.columns)
        assertEquals(Cell.Text("1.5"), table.cell(1, "value"))
    }

    @Test
    fun `reads Shift_JIS text with a comma decimal mark`() {
        // windows-31j is Java's name for the Windows Shift_JIS charset. The semicolon and the
        // comma decimals must both be found from the bytes, with the Japanese locale as a hint.
        val bytes = "グループ;データ\nA;1,5\nB;2,25\n".toByteArray(charset("windows-31j"))
        val (found, table) = read("a.txt", bytes, Locale.JAPAN)
        assertEquals(ReadSettings(TextEncoding.ShiftJis, Delimiter.Semicolon, DecimalMark.Comma), found.settings)
        // Cells stay text after reading, and only Numbers.read applies the decimal mark, so "2,25"
        // becomes 2.25.
        val reading = Numbers.read(table.cell(2, "データ"), found.settings.decimal)
        assertEquals(2.25, (reading as NumberReading.Value).value)
    }

    @Test
    fun `reads a workbook with a date and a merged cell`() {
        // A minimal workbook built in memory. The package rels point to the workbook, its rels to
        // the sheet and styles, and cells with s="1" use the second xf entry.
        val parts = mapOf(
            "_rels/.rels" to rels("officeDocument" to "xl/workbook.xml"),
            "xl/workbook.xml" to """<workbook xmlns:r="r"><sheets><sheet name="Data" r:id="r1"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to rels("worksheet" to "worksheets/s.xml", "styles" to "styles.xml"),
            "xl/styles.xml" to """<styleSheet><cellXfs><xf numFmtId="0"/><xf numFmtId="14"/></cellXfs></styleSheet>""",
            "xl/worksheets/s.xml" to "<worksheet><sheetData>" +
                """<row r="1">${text("A1", "group")}${text("B1", "day")}${text("C1", "value")}</row>""" +
                """<row r="2">${text("A2", "ctrl")}<c r="B2" s="1"><v>45000</v></c><c r="C2"><v>1.5</v></c></row>""" +
                """<row r="3"><c r="B3" s="1"><v>45001</v></c><c r="C3"><v>2</v></c></row>""" +
                """</sheetData><mergeCells><mergeCell ref="A2:A3"/></mergeCells></worksheet>""",
        )
        // Each part is written as its own zip entry; closing the ZipOutputStream finishes the
        // archive before the bytes are taken.
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                parts.forEach { (name, xml) -> zip.putNextEntry(ZipEntry(name)); zip.write(xml.toByteArray()) }
            }
        }.toByteArray()
        // With one sheet the guess is sure. The merge A2:A3 makes the group of data row 2 a Merged
        // copy of "ctrl", and the s="1" cells must read as dates.
        val (found, table) = read("book.xlsx", bytes)
        assertEquals(Guess("Data", true), found.sheet)
        assertEquals(1, found.headerRow.value)
        assertEquals(Cell.Date("2023-03-15"), table.cell(1, "day"))
        assertEquals(Cell.Merged(Cell.Text("ctrl")), table.cell(2, "group"))
        assertEquals(Cell.Number(2.0, "2", 0), table.cell(2, "value"))
    }

    /**
     * Relationship ids are r1, r2 and so on, by position in the arguments.
     */
    private fun rels(vararg to: Pair<String, String>) = "<Relationships>" +
        to.joinToString("") { (type, target) -> """<Relationship Id="r${to.indexOf(type to target) + 1}" Type="x/$type" Target="$target"/>""" } +
        "</Relationships>"

    private fun text(at: String, text: String) = """<c r="$at" t="inlineStr"><is><t>$text</t></is></c>"""

    @Test
    fun `refuses xls, Prism and unknown files`() {
        // The kind comes from the extension alone, whatever its case, as "old.XLS" shows.
        assertEquals(DataException.Reason.OldOrLockedWorkbook, reason { DataFiles.kindOf("old.XLS") })
        assertEquals(DataException.Reason.PrismFile, reason { DataFiles.kindOf("a.pzfx") })
        assertEquals(DataException.Reason.UnknownKind, reason { DataFiles.kindOf("a.doc") })
        // A locked workbook is a compound file whatever its name says.
        val locked = "D0CF11E0A1B11AE1".hexToByteArray() + ByteArray(8)
        // Detection.of looks at the bytes, so the compound file header wins over the .xlsx name.
        assertEquals(DataException.Reason.OldOrLockedWorkbook, reason { Detection.of("a.xlsx", locked) })
    }

    @Test
    fun `adds a file twice and replaces it`() {
        // The marker file is what lets ResearchFolder.open accept root, so the !! holds.
        Files.createDirectories(root.resolve(".bradania"))
        root.resolve(".bradania/folder.yaml").writeText("bradania: research_folder\n")
        val import = DataImport(ResearchFolder.open(root)!!)
        val bytes = "x\n1\n".toByteArray()
        // The first add stores under data/ with the SHA-256 of the bytes and isNew true. Adding
        // the same bytes again returns the same entry with isNew false, while different bytes
        // under the same name are refused.
        val first = import.add("results.csv", bytes)
        assertEquals(StoredData("data/results.csv", DataImport.sha256(bytes), true), first)
        assertEquals(first.copy(isNew = false), import.add("results.csv", bytes))
        assertEquals(DataException.Reason.AlreadyExists, reason { import.add("results.csv", "x\n2\n".toByteArray()) })
        // The suggested free name puts -2 before the extension.
        assertEquals("results-2.csv", import.freeName("results.csv"))
        // replace takes the hash the caller last saw. Here it matches the disk, so the file is
        // rewritten.
        assertEquals(emptyList(), import.replace("data/results.csv", first.sha256, "x\n3\n".toByteArray()))
        assertEquals("x\n3\n", root.resolve("data/results.csv").readText())
        // The editor's copy is stale now.
        assertEquals(DataException.Reason.ChangedOnDisk, reason { import.replace("data/results.csv", first.sha256, bytes) })
        // A name that climbs out of the folder is refused as invalid.
        assertEquals(DataException.Reason.InvalidName, reason { import.add("../x.csv", bytes) })
    }

    @Test
    fun `pastes a table`() {
        // Tab-separated text with "1,5" in it is expected to be read with comma decimals and the
        // default delimiter settings.
        val pasted = DataImport.paste("group\tvalue\nA\t1,5\nB\n")
        assertEquals(ReadSettings(decimal = DecimalMark.Comma), pasted.settings)
        // The CSV form quotes "1,5" because it holds the delimiter, and it pads the short row "B"
        // to two fields.
        assertEquals("group,value\nA,\"1,5\"\nB,\n", pasted.csv().decodeToString())
        val table = DataFiles.read("p.csv", pasted.csv(), pasted.settings)
        // The padded field reads back as Empty, not as empty text.
        assertEquals(Cell.Empty, table.cell(2, "value"))
    }

    @Test
    fun `suggests a grouped figure and resolves it with a row left out`() {
        // Row 2 (wt, drug) is excluded by hand and row 4 holds NA, so the wt/drug cell ends up
        // empty and ko/drug keeps only 4.
        val csv = "genotype,treatment,value\nwt,ctrl,1\nwt,drug,2\nko,ctrl,3\nko,drug,NA\nko,drug,4\n"
        val settings = ReadSettings()
        val table = DataFiles.read("t.csv", csv.toByteArray(), settings)
        // The two text factors with one value column are expected to give a Grouped suggestion,
        // with treatment as the condition.
        val suggestion = Suggestions.of(table, settings).first()
        assertEquals(FigureKind.Grouped, suggestion.kind)
        assertTrue(suggestion.isClear)
        assertEquals("treatment", suggestion.columns.condition)
        val data = suggestion.recipeData("data/t.csv", "", settings, exclude = listOf(Exclusion(2, "value", "spilt")))
        val resolved = Resolver.resolve(suggestion.kind, data, table)
        // Cells flatten group by group: wt/ctrl, wt/drug, ko/ctrl, ko/drug.
        val figure = resolved.data as FigureData.TwoFactors
        assertEquals(listOf("wt", "ko"), figure.groups.map { it.name })
        assertEquals(listOf(listOf(1.0), emptyList(), listOf(3.0), listOf(4.0)), figure.cells.flatten().map { c -> c.map { it.value } })
        // The exclusion keeps its reason "spilt", and the NA is left out as Missing.
        assertEquals(listOf(LeftOutReason.Excluded("spilt"), LeftOutReason.Missing), figure.leftOut.map { it.reason })
        // All five data rows count as used, left-out ones included.
        assertEquals(5, resolved.rowsUsed)
        assertEquals(emptyList(), resolved.problems)
    }
}
