package com.bradania.bench.records

import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** One test a job, through the code as the program joins it. */
class JobsTest {
    @TempDir lateinit var root: Path

    private val now = OffsetDateTime.parse("2026-03-04T10:00:00+09:00")
    private fun folder(language: String = "en") = ResearchFolder.create(root, "Growth study", language, LocalDate.of(2026, 3, 4))
    private val csv = "group,value\nA,1\nA,2\nB,3\n"

    private fun withRecipe(): ResearchFolder {
        val folder = folder()
        root.resolve("data/a.csv").writeText(csv)
        RecipeWriter(folder).create("growth", mapOf(
            "kind" to "column_scatter",
            "data" to mapOf("file" to "../../data/a.csv", "sha256" to sha256Hex(csv.toByteArray()),
                "columns" to mapOf("group" to "group", "value" to "value")),
            "test" to mapOf("name" to "t_test", "control" to "A")))
        return folder
    }

    @Test fun `a study folder is created and opened again`() {
        folder("ja-JP")
        val info = assertNotNull(ResearchFolder.open(root)).info
        assertEquals(listOf("Growth study", "ja-JP", LocalDate.of(2026, 3, 4)), listOf(info.title, info.language, info.created))
        assertEquals(emptyList(), info.problems)
        assertTrue(root.resolve(".bradania/agents.md").readText().startsWith("# この研究フォルダ"))
        val again = assertFailsWith<RecordException> { ResearchFolder.create(root, null, "en") }
        assertEquals(RecordException.Reason.AlreadyExists, again.reason)
    }

    @Test fun `a record is written, locked, judged and read back`() {
        val folder = folder()
        var clock = now
        val writer = RecordWriter(folder, "0a1b2c3d", { clock.also { clock = clock.plusMinutes(1) } })
        var record = writer.create("trial", "First try")
        record = writer.setSections(record, mapOf(SectionKey.Prediction to "A grows faster.", SectionKey.Criteria to "p < 0.05"))
        record = writer.lockPrediction(record)
        writer.judge(record, Judgment.AsPredicted, NextStep.Continue, reason = "It did.")

        val read = folder.record("records/2026-03-04-trial.md")
        assertEquals(emptyList(), read.problems)
        assertEquals(RecordFile.Format.Current, read.format)
        assertEquals(listOf("First try", Judgment.AsPredicted, NextStep.Continue), listOf(read.title, read.judgment, read.next))
        assertEquals("A grows faster.", read.section(SectionKey.Prediction)?.text)
        assertEquals("Judgment", read.section(SectionKey.Judgment)?.heading)
        assertEquals("It did.", read.section(SectionKey.Judgment)?.text)
        assertTrue(read.isPredictionLocked && !read.isPredictionEditedAfterLock)
        val history = folder.history(read.id!!)
        assertEquals(listOf(HistoryEvent.PredictionLocked, HistoryEvent.Judged), history.map { it.event })
        assertEquals(emptyList(), history.flatMap { it.problems })
        assertEquals(emptyList(), folder.check().problems)
    }

    @Test fun `a recipe is written and read as its typed Recipe`() {
        val recipe = assertNotNull(withRecipe().figure("growth")?.recipe)
        assertEquals(FigureKind.ColumnScatter, recipe.kind)
        val data = assertNotNull(recipe.data)
        assertEquals(listOf(Delimiter.Comma, 1, RecipeData.MISSING), listOf(data.delimiter, data.headerRow, data.missing))
        assertEquals("value", data.columns.value)
        assertEquals(listOf(TestName.TTest, "A", PostHoc.None, 3), listOf(recipe.test.name, recipe.test.control, recipe.test.postHoc, recipe.test.ssType))
        assertEquals(Palette.OkabeIto, recipe.style.palette)
    }

    @Test fun `a folder check finds a broken record and a mistyped data file`() {
        val folder = withRecipe()
        root.resolve("records/2026-03-04-broken.md").writeText("# no front matter\n")
        RecipeWriter(folder).useData(folder.figure("growth")!!, "../../data/b.csv", "0".repeat(64))
        val errors = folder.check().errors
        val broken = errors.single { it.file == "records/2026-03-04-broken.md" }
        assertTrue(broken.message.startsWith("no front matter"))
        val data = errors.single { it.file == "figures/growth/recipe.yaml" }
        assertEquals("data file ../../data/b.csv does not exist" to "write ../../data/a.csv", data.message to data.hint)
    }

    @Test fun `delimited text reads quotes, delimiters and line breaks in cells`() {
        val rows = DelimitedText.rows("a;b\r\n\"x;1\";\"say \"\"hi\"\"\nthen\"\r\n\r\nc;\n", ';')
        assertEquals(listOf(listOf("a", "b"), listOf("x;1", "say \"hi\"\nthen"), listOf("c", "")), rows)
    }

    @Test fun `a YAML edit changes the value and keeps the untouched text`() {
        val text = "# my notes\nkind: xy   # chosen by hand\nstyle:\n    width: single\n"
        val edit = YamlEdit(text) { null }
        edit.set(listOf("style", "width"), "double")
        edit.set(listOf("style", "bar"), true)
        assertEquals("# my notes\nkind: xy   # chosen by hand\nstyle:\n    width: double\n    bar: true\n", edit.finish())
    }

    @Test fun `a hand edit of a legend is kept when the own text changes`() {
        val folder = withRecipe()
        val file = root.resolve("figures/growth/legend.md")
        val made = LegendRegion.create("Mean of 3.", "written by the program")
        file.writeText(made.replace("Mean of 3.", "Mean of three.") + "\nMy words.\n")
        val writer = LegendWriter(folder)
        val read = writer.read("growth")
        assertEquals(false, read.region?.isUntouched)
        val written = writer.setOwn(read, "Other words.", null)
        assertEquals("Mean of three.", written.region?.text)
        assertEquals("Other words.", writer.read("growth").own)
        assertTrue(Files.readString(file).contains("Mean of three."))
    }
}
