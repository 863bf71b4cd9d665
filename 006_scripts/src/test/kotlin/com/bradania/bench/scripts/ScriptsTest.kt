/*
 * Drives the figure engine end to end with the real script writer: each test writes a CSV and a
 * recipe into a temporary study, renders the figure with both script outputs requested, and reads
 * figure.R and figure.py back from the figure's out folder. The tests assert fragments of the
 * generated code, or the refusal findings the engine reports when no script can be written.
 */
package com.bradania.bench.scripts

import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.Output
import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.sha256Hex
import java.nio.file.Path
import java.time.LocalDate
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** The export writes figure.R and figure.py through [Scripts], as the program hands it to the engine. */
class ScriptsTest {
    @TempDir lateinit var root: Path

    private val growth = "group,value\nControl,4.1\nControl,5.2\nControl,4.8\nControl,5.5\nDrug,6.9\nDrug,7.4\nDrug,6.1\nDrug,7.8\n"
    /**
     * Three responses for each of the five doses, r − 2, r and r + 2.5, so dose 0.01 gives rows
     * 1.0, 3.0 and 5.5, fifteen rows in all.
     */
    private val doses = "dose,response\n" + listOf(0.01, 0.1, 1.0, 10.0, 100.0).zip(listOf(3.0, 12.0, 51.0, 88.0, 97.0))
        .flatMap { (d, r) -> listOf(r - 2, r, r + 2.5).map { "$d,$it\n" } }.joinToString("")

    /** A study with one figure; the engine gets the scripts the way the desktop passes them in. */
    private fun engine(name: String, csv: String, values: Map<String, Any>): FigureEngine {
        val folder = ResearchFolder.create(root, "Study", "en", LocalDate.of(2026, 3, 4))
        root.resolve("data/$name.csv").writeText(csv)
        // The recipe names the file relative to the figure's folder and pins the SHA-256 of the
        // exact bytes written.
        val data = mapOf("file" to "../../data/$name.csv", "sha256" to sha256Hex(csv.toByteArray()))
        // The caller's data map is merged over file and sha256, so every caller must pass a "data"
        // map or the cast fails.
        RecipeWriter(folder).create(name, values + ("data" to data + (values["data"] as Map<*, *>).mapKeys { "${it.key}" }))
        return FigureEngine(folder, "1.0.0", "test", scripts = Scripts)
    }

    private fun render(engine: FigureEngine, name: String) =
        engine.render(name, RenderOptions(setOf(Output.RScript, Output.PythonScript)))

    /**
     * Scripts land one folder below the recipe, which is why the tests expect the data path with
     * one more "../" than the recipe holds.
     */
    private fun script(name: String, file: String) = root.resolve("figures/$name/out/$file").readText()

    @Test fun `a t-test figure gets R and Python scripts with its data file, test and labels`() {
        val engine = engine("growth", growth, mapOf("kind" to "column_scatter", "title" to "Growth",
            "data" to mapOf("columns" to mapOf("group" to "group", "value" to "value")),
            "test" to mapOf("name" to "t_test", "variant" to "student")))
        // Filtering to codes that start with "script" keeps other findings from failing the test
        // while still catching any script refusal.
        assertEquals(emptyList(), render(engine, "growth").findings.filter { it.code.startsWith("script") })
        val r = script("growth", "figure.R")
        listOf("data_file <- \"../../../data/growth.csv\"", "labels <- c(\"Control\", \"Drug\")",
            "t.test(second, first, var.equal = TRUE", "figure-from-r.pdf").forEach { assertContains(r, it) }
        val py = script("growth", "figure.py")
        listOf("data_file = \"../../../data/growth.csv\"", "labels = [\"Control\", \"Drug\"]",
            "stats.ttest_ind(second, first, equal_var=True)", "usevar=\"pooled\"", "fig.savefig(\"figure-from-python.pdf\")").forEach { assertContains(py, it) }
    }

    @Test fun `a dose-response figure gets scripts that fit its curve`() {
        val engine = engine("doses", doses, mapOf("kind" to "dose_response",
            "data" to mapOf("columns" to mapOf("dose" to "dose", "response" to "response")),
            "fit" to mapOf("model" to "four_pl", "report_as" to "ec50")))
        // The render result is not checked here; only the written scripts are.
        render(engine, "doses")
        val r = script("doses", "figure.R")
        listOf("data_file <- \"../../../data/doses.csv\"", "nls(y ~ curve4(log_dose, bottom, top, hill, log_ec50)",
            "predict(fits[[1]]").forEach { assertContains(r, it) }
        val py = script("doses", "figure.py")
        listOf("data_file = \"../../../data/doses.csv\"", "curve_fit(curve, log_dose, y, p0=start)",
            "EC50 95% CI").forEach { assertContains(py, it) }
    }

    @Test fun `a figure whose data form the scripts cannot read as drawn gives the refusal`() {
        // The missing token "-" and the where filter leave a data layout the scripts refuse to
        // reproduce.
        val engine = engine("growth", growth.replace("Drug,7.8", "Drug,-"), mapOf("kind" to "column_scatter",
            "data" to mapOf("columns" to mapOf("group" to "group", "value" to "value"), "missing" to listOf("-"),
                "where" to mapOf("value" to listOf("-", "4.1")))))
        // One refusal per requested language, since both the R and the Python script are asked
        // for, each coded "script_" plus the DataForm id.
        assertEquals(listOf("script_data_form", "script_data_form"),
            render(engine, "growth").findings.map { it.code }.filter { it.startsWith("script") })
    }

    @Test fun `a UTF-16 data file without a byte order mark is read as UTF-16`() {
        val folder = ResearchFolder.create(root, "Study", "en", LocalDate.of(2026, 3, 4))
        // The UTF_16LE charset writes no byte order mark, so the recipe's encoding entry is the
        // only hint of how to read the file.
        val bytes = growth.toByteArray(Charsets.UTF_16LE)
        root.resolve("data/growth.csv").writeBytes(bytes)
        // The recipe is built by hand because the engine helper writes its CSV as text, and the
        // hash must cover these raw bytes.
        RecipeWriter(folder).create("growth", mapOf("kind" to "column_scatter", "data" to mapOf(
            "file" to "../../data/growth.csv", "sha256" to sha256Hex(bytes), "encoding" to "utf-16le",
            "columns" to mapOf("group" to "group", "value" to "value"))))
        render(FigureEngine(folder, "1.0.0", "test", scripts = Scripts), "growth")
        // Each language names the encoding in its own spelling: "UTF-16LE" for R and "utf-16-le"
        // for Python.
        assertContains(script("growth", "figure.R"), "fileEncoding = \"UTF-16LE\"")
        assertContains(script("growth", "figure.py"), "encoding=\"utf-16-le\"")
    }
}
