package com.bradania.bench.figures

import com.bradania.bench.data.Workbook
import com.bradania.bench.records.LegendRegion
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.sha256Hex
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.io.TempDir

class FigureEngineTest {
    @TempDir
    lateinit var root: Path

    private val csv = "group,value\nA,1.1\nA,1.3\nA,0.9\nB,2.0\nB,2.4\nB,2.2\n"

    /** A study folder with data/cells.csv and one column-scatter figure "cells" on it. */
    private fun study(data: String = csv, test: String = "t_test"): ResearchFolder {
        val folder = ResearchFolder.create(root, "Study", "en")
        root.resolve("data/cells.csv").writeText(data)
        figure(folder, "cells", test)
        return folder
    }

    private fun figure(folder: ResearchFolder, name: String, test: String = "t_test", language: String = "en") =
        RecipeWriter(folder).create(name, mapOf(
            "kind" to "column_scatter",
            "title" to "Cell counts",
            "data" to mapOf(
                "file" to "../../data/cells.csv",
                "sha256" to sha256Hex(root.resolve("data/cells.csv").readBytes()),
                "columns" to mapOf("group" to "group", "value" to "value"),
                "n_is" to "biological_replicates",
            ),
            "test" to mapOf("name" to test, "variant" to "student"),
            "legend" to mapOf("language" to language),
        ))

    @Test
    fun `draws a column scatter with a t-test, its results and its legend`() {
        val drawn = FigureEngine(study(), "1.0", "test").draw("cells")
        assertNotNull(drawn.figure)
        val test = assertIs<TestOutcome.T>(drawn.results!!.computed!!.test)
        assertEquals(1.1, test.line.difference!!, 1e-9)
        assertEquals("student", test.result.method)
        assertContains(drawn.legend!!, "Student's t-test")
        assertContains(drawn.legend!!, "**Cell counts.**")
        assertTrue(drawn.problems.isEmpty(), drawn.problems.toString())
    }

    @Test
    fun `renders pdf, svg, png, tiff and the source-data workbook`() {
        val report = FigureEngine(study(), "1.0", "test")
            .render("cells", RenderOptions(setOf(Output.Pdf, Output.Svg, Output.Png, Output.Tiff, Output.SourceData)))
        assertTrue(report.drawn)
        val files = report.files.map { it.file }
        val out = root.resolve("figures/cells/out")
        assertEquals("%PDF", String(out.resolve("cells.pdf").readBytes().copyOf(4)))
        assertContains(out.resolve("cells.svg").readText(), "<svg")
        assertEquals(0x89.toByte(), out.resolve("cells.png").readBytes()[0])
        assertContains(listOf("II", "MM"), String(out.resolve("cells.tiff").readBytes().copyOf(2)))
        assertContains(files, "figures/cells/legend.md")
        assertContains(files, "figures/cells/out/preview.png")
        val book = Workbook.open(root.resolve("figures/cells/source-data.xlsx").readBytes())
        assertEquals(listOf("cells"), book.sheets.map { it.name })
        val cells = book.table("cells", 0).rows.flatten().map { it.name }
        assertContains(cells, "Cell counts")
        assertContains(cells, "2.4")
    }

    @Test
    fun `Japanese group names draw in the machine's CJK face, which the PDF holds beside the main one`() {
        val report = FigureEngine(study(csv.replace("A,", "対照,").replace("B,", "薬剤,")), "1.0", "test")
            .render("cells", RenderOptions(setOf(Output.Pdf)))
        assertTrue(report.drawn, report.findings.toString())
        assertContains(report.findings.map { it.code }, "second_font_used")
        val fonts = Loader.loadPDF(root.resolve("figures/cells/out/cells.pdf").readBytes()).use { pdf ->
            pdf.getPage(0).resources.let { r -> r.fontNames.map { r.getFont(it).name.substringAfter('+') } }
        }
        assertContains(fonts, "LiberationSans")
        assertTrue(fonts.any { it.startsWith("NotoSansCJK") }, fonts.toString())
    }

    @Test
    fun `a changed data file gives data_changed until the data is accepted`() {
        val folder = study()
        root.resolve("data/cells.csv").writeText(csv + "B,2.6\n")
        val engine = FigureEngine(folder, "1.0", "test")
        val stopped = engine.draw("cells")
        assertNull(stopped.figure)
        assertEquals(listOf("data_changed"), stopped.problems.map { it.code })
        engine.acceptData("cells")
        val drawn = engine.draw("cells")
        assertNotNull(drawn.figure)
        assertEquals(7, drawn.results!!.data!!.rowsUsed)
    }

    @Test
    fun `a hand-edited legend is kept unless asked to rewrite`() {
        val engine = FigureEngine(study(), "1.0", "test")
        engine.render("cells")
        val legend = root.resolve("figures/cells/legend.md")
        val edited = legend.readText().replace("Student's t-test", "Student's t test")
        legend.writeText(edited)
        engine.render("cells")
        assertEquals(edited, legend.readText())
        engine.render("cells", RenderOptions(rewriteLegend = true))
        val region = LegendRegion.find(legend.readText())!!
        assertTrue(region.isUntouched)
        assertContains(region.text, "Student's t-test")
    }

    @Test
    fun `draws a figure of two panels`() {
        val folder = study()
        figure(folder, "again", test = "none")
        RecipeWriter(folder).create("both", mapOf(
            "kind" to "panels",
            "panels" to listOf(mapOf("figure" to "cells"), mapOf("figure" to "again")),
        ))
        val drawn = FigureEngine(folder, "1.0", "test").draw("both")
        assertNotNull(drawn.figure, drawn.findings.toString())
        assertEquals(listOf("cells", "again"), drawn.results!!.panels.map { it.figure })
        assertContains(drawn.legend!!, "(**a**)")
        assertContains(drawn.legend!!, "(**b**)")
    }

    @Test
    fun `the checkup names the broken recipe and counts what can be drawn`() {
        val folder = study()
        Files.createDirectories(root.resolve("figures/broken"))
        root.resolve("figures/broken/recipe.yaml").writeText("bradania: recipe\nversion: 1\nid: x\nkind: pie\n")
        val report = Checkup.of(folder, FigureEngine(folder, "1.0", "test"))
        assertEquals(2, report.figures)
        assertEquals(1, report.canBeDrawn)
        assertTrue(report.errors.isNotEmpty())
        assertTrue(report.errors.all { it.file == "figures/broken/recipe.yaml" }, report.errors.toString())
    }

    @Test
    fun `a t-test of three groups is refused`() {
        val drawn = FigureEngine(study(csv + "C,3.0\nC,3.1\n"), "1.0", "test").draw("cells")
        assertNotNull(drawn.figure)
        val (figure, refusal) = drawn.refusals.single()
        assertEquals("cells", figure)
        assertEquals(Refusal.Step.Test, refusal.step)
        assertEquals(RefusalReason.NeedsTwoGroups.id, refusal.reason)
        assertEquals("3", refusal.values["count"])
    }

    @Test
    fun `errors come before notices`() {
        val folder = study()
        figure(folder, "lost", language = "de")
        root.resolve("figures/lost/recipe.yaml").let { it.writeText(it.readText().replace("../../data/cells.csv", "../../data/gone.csv")) }
        val findings = FigureEngine(folder, "1.0", "test").draw("lost").findings
        assertEquals(listOf("no_data_file", "legend_language_not_ready"), findings.map { it.code })
        assertEquals(listOf(Finding.Level.Error, Finding.Level.Notice), findings.map { it.severity })
    }

    @Test
    fun `sheet names keep to the spreadsheet rules and the bytes repeat`() {
        val sheets = listOf("a[1]:b", "x".repeat(40), "A[1]:B", "").map { Xlsx.Sheet(it, listOf(listOf(Xlsx.Text("t", bold = true), Xlsx.Number(1.5)))) }
        val bytes = Xlsx.write(sheets, "Bradania Bench 1.0")
        assertEquals(listOf("a_1__b", "x".repeat(31), "A_1__B (2)", "Sheet"), Workbook.open(bytes).sheets.map { it.name })
        assertTrue(bytes.contentEquals(Xlsx.write(sheets, "Bradania Bench 1.0")))
        assertFalse(bytes.contentEquals(Xlsx.write(sheets.take(1), "Bradania Bench 1.0")))
    }

    @Test
    fun `a recipe that names no data says so`() {
        val folder = study()
        RecipeWriter(folder).create("bare", mapOf("kind" to "column_scatter", "title" to "Bare"))
        val drawn = FigureEngine(folder, "1.0", "test").draw("bare")
        assertNull(drawn.figure)
        assertEquals(listOf("no_data"), drawn.findings.map { it.code })
    }
}
