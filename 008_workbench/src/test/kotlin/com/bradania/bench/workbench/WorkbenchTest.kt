/*
 * Drives a Workbench end to end in a temporary study folder. A file or pasted text goes through an
 * import session, where the CSV's one unclear value is counted as missing, and the resulting
 * figure is opened in an editor. Tests wait on the editor's StateFlow before acting and check the
 * state, the files written and the refusal keys. JUnit makes a fresh instance for each test, so
 * the lazy bench, the ledger file and pro start over each time. The bench's scope descends from
 * work, which stop cancels after every test.
 */
package com.bradania.bench.workbench

import com.bradania.bench.data.DataProblem
import com.bradania.bench.figures.FontSource
import com.bradania.bench.figures.Output
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.ResearchFolder
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class WorkbenchTest {
    @TempDir lateinit var dir: Path
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var pro = false
    /**
     * The bench is lazy so that Paid reads pro at first use. A test that sets pro must do so
     * before touching bench.
     */
    private val bench by lazy {
        Workbench(
            ResearchFolder.create(dir.resolve("study"), "Study", "en"), "1.0", "0a1b2c3d",
            ExportLedger(dir.resolve("exports.json")), Paid(pro), FontSource.bundled, work, OffsetDateTime::now, Locale.ENGLISH,
        )
    }

    /** Pro is set only here, among the tests. */
    private class Paid(override val isPro: Boolean) : Entitlement

    @AfterTest fun stop() = work.cancel()

    /**
     * Waits up to 30 seconds and returns the first state that satisfies until, which may be the
     * current one.
     */
    private suspend fun <T> wait(flow: StateFlow<T>, until: (T) -> Boolean): T = withTimeout(30_000) { flow.first(until) }

    private suspend fun finished(session: ImportSession): String {
        // decide starts the work again, so the second wait is needed before finish. The cast fails
        // the test unless the import finished as Done.
        wait(session.state) { !it.isWorking }.unclear.forEach { session.decide(it, Handling.CountAsMissing) }
        wait(session.state) { !it.isWorking }
        return (session.finish() as ImportResult.Done).figure
    }

    private suspend fun imported(name: String, csv: String = CSV): String {
        // The CSV file is named after the figure, and opened and recipe rely on the figure taking
        // that name.
        val path = dir.resolve("$name.csv").also { Files.writeString(it, csv) }
        return finished((bench.import(path, null) as Workbench.Opening.Opened).session)
    }

    /**
     * Waits until the groups are read and a preview scene has been drawn, so edits act on a loaded
     * figure.
     */
    private suspend fun opened(name: String = "plate") =
        bench.open(imported(name)).also { e -> wait(e.state) { it.groups.isNotEmpty() && it.preview.scene != null } }

    private fun refusal(result: EditResult) = assertIs<EditResult.Refused>(result).why.key

    private fun recipe(name: String = "plate") = Files.readString(bench.folder.root.resolve("figures/$name/recipe.yaml"))

    @Test fun importsAFileThroughASession() = runBlocking {
        val path = dir.resolve("plate.csv").also { Files.writeString(it, CSV) }
        val session = (bench.import(path, null) as Workbench.Opening.Opened).session
        val read = wait(session.state) { !it.isWorking }
        assertEquals(FigureKind.ColumnScatter, read.reading!!.shape!!.kind)
        // The n/a in the CSV is the one unclear value, so finishing stays blocked until it is
        // decided.
        assertEquals(false, read.canFinish)
        session.decide(read.unclear.single(), Handling.CountAsMissing)
        assertTrue(wait(session.state) { !it.isWorking }.canFinish)
        val figure = (session.finish() as ImportResult.Done).figure
        val state = wait(bench.open(figure).state) { it.preview.scene != null && it.groups.isNotEmpty() }
        assertEquals(listOf("A", "B"), state.groups.map { it.name })
        // Counting n/a as missing keeps that text in the recipe.
        assertTrue("n/a" in recipe(figure))
    }

    @Test fun pastesATable() = runBlocking {
        // The pasted text is tab-separated and still reads as two groups.
        val figure = finished(bench.paste("group\tvalue\nA\t1\nA\t2\nB\t3\nB\t4\n", "table.csv", null))
        assertEquals(FigureKind.ColumnScatter, bench.folder.figure(figure)!!.recipe!!.kind)
    }

    @Test fun changesASettingAndUndoesIt() = runBlocking {
        val editor = opened()
        assertEquals(EditResult.Done(), editor.set(Settings.title, "Growth"))
        assertEquals("Growth", editor.state.value.title)
        assertTrue(editor.undo())
        // Undo returns the title to null, its state before the import set it.
        assertNull(editor.state.value.title)
        assertTrue(editor.redo())
        assertEquals("Growth", editor.state.value.title)
    }

    @Test fun choosesATest() = runBlocking {
        val editor = opened()
        val candidate = editor.testChoice()!!.candidates.first { it.refusal == null }
        assertIs<EditResult.Done>(editor.choose(candidate))
        // The choice counts as done at once, but the result arrives later, so the test waits for
        // it.
        val analysis = wait(editor.state) { (it.analysis as? Analysis.Chosen)?.result != null }.analysis
        assertEquals(candidate.id, (analysis as Analysis.Chosen).id)
    }

    @Test fun editsGroupLabelsAndColours() = runBlocking {
        val editor = opened()
        editor.setLabel("A", "Control")
        editor.setColour("B", "cc0000")
        val groups = editor.state.value.groups
        assertEquals("Control", groups[0].label)
        // The colour is stored upper-case with a leading #, and the group is then marked as having
        // its own colour.
        assertEquals("#CC0000", groups[1].colour)
        assertTrue(groups[1].isOwnColour)
    }

    @Test fun leavesAValueOutAndTakesItIn() = runBlocking {
        val editor = opened()
        assertIs<EditResult.Done>(editor.leaveOut(2, "value", "pipetting error"))
        assertEquals(1, wait(editor.state) { it.data?.leftOut?.size == 1 }.data!!.leftOut.size)
        editor.takeInAgain(2, "value")
        // Taking the value in again removes the exclude entry from the recipe.
        assertTrue("exclude" !in recipe())
    }

    @Test fun writesOwnLegendTextAndRewritesTheLegend() = runBlocking {
        val editor = opened()
        // Own text may not contain the legend's marker comment.
        assertEquals("edit.refused.mark_lines", refusal(editor.setOwnText("a\n <!-- bradania:legend -->")))
        assertIs<EditResult.Done>(editor.setOwnText("Cells were counted twice."))
        // save and rewriteLegend return null on success.
        assertNull(editor.save())
        assertNull(editor.rewriteLegend())
        val legend = bench.legends.read("plate")
        assertEquals("Cells were counted twice.", legend.own)
        assertTrue(legend.region != null)
    }

    @Test fun linksAFigureToARecord() = runBlocking {
        val editor = opened()
        val record = bench.records.create("first", "First record")
        val linked = editor.linkTo(record.file)
        assertIs<FigureEditor.Linked.Done>(linked)
        assertTrue("plate" in Files.readString(bench.folder.root.resolve(record.file)))
    }

    @Test fun exportsThreeFiguresFreeThenAsksForPro() = runBlocking {
        // Four distinct figures are exported: the first three are free and the fourth needs pro.
        for (name in listOf("a", "b", "c", "d")) {
            val editor = bench.open(imported(name))
            editor.setOutput(Output.Png, true)
            val exported = editor.export()
            if (name == "d") {
                assertIs<FigureEditor.Exported.NeedsPro>(exported)
            } else {
                val files = assertIs<FigureEditor.Exported.Done>(exported).files
                assertTrue(files.isNotEmpty() && files.all { Files.isRegularFile(it.path) })
            }
        }
    }

    @Test fun offersAnOutsideChange() = runBlocking {
        val editor = opened()
        val path = bench.folder.root.resolve("figures/plate/recipe.yaml")
        editor.set(Settings.title, "Mine")
        Files.writeString(path, recipe() + "draft: true\n")
        editor.lookAtFiles()
        assertTrue(editor.state.value.outside != null)
        editor.keepMine()
        // After keepMine, the state holds both the unsaved title and the draft flag that came from
        // the file.
        assertEquals(true to "Mine", editor.state.value.isDraft to editor.state.value.title)
        assertNull(editor.save())
        editor.set(Settings.title, "Again")
        Files.writeString(path, recipe().replace("title: Mine", "title: Theirs"))
        editor.lookAtFiles()
        // takeTheirs drops the unsaved title Again in favour of the file's Theirs and clears
        // outside.
        editor.takeTheirs()
        assertEquals("Theirs", editor.state.value.title)
        assertNull(editor.state.value.outside)
    }

    @Test fun makesAPanelsFigure() = runBlocking {
        val figure = imported("plate")
        assertEquals(Workbench.Created.Done("panels"), bench.createPanels(listOf(figure), "panels"))
        val editor = bench.open("panels")
        val state = wait(editor.state) { it.panels != null }
        assertEquals(listOf(figure), state.panels!!.rows.map { it.figure })
        // The only panel cannot be removed, a missing figure cannot be added, and a four-letter
        // panel letter is too long.
        assertEquals("panel.none", refusal(editor.removePanel(0)))
        assertEquals("panel.not_there", refusal(editor.addPanel("nothing")))
        assertEquals("typed.letter_too_long", refusal(editor.setPanelLetter(0, "abcd")))
    }

    @Test fun replacesADataFile() = runBlocking {
        val figure = imported("plate")
        val fresh = dir.resolve("fresh.csv").also { Files.writeString(it, CSV.replace("1.2", "1.3")) }
        val sheet = dir.resolve("fresh.xlsx").also { Files.writeString(it, "") }
        // An empty .xlsx is refused for being a different kind of file from the CSV it would
        // replace.
        assertEquals("replace.other_kind", assertIs<DataReplacement.Look.Refused>(bench.replacing("data/plate.csv", sheet)).why.key)
        val look = assertIs<DataReplacement.Look.At>(bench.replacing("data/plate.csv", fresh))
        assertEquals(listOf(figure), look.replacement.users.map { it.figure })
        val done = assertIs<DataReplacement.Replaced.Done>(look.replacement.replace())
        assertEquals(listOf(figure), done.drawn)
        assertTrue("1.3" in Files.readString(bench.folder.root.resolve("data/plate.csv")))
    }

    @Test fun refusesTypedValuesItCannotReadPlainly() = runBlocking {
        val editor = opened()
        assertEquals("typed.thousands", refusal(editor.type(Settings.confidence, "1,000")))
        assertEquals("typed.not_a_number", refusal(editor.type(Settings.confidence, "abc")))
        assertEquals("typed.not_a_colour", refusal(editor.setColour("A", "red")))
        assertEquals("edit.refused.no_reason", refusal(editor.leaveOut(1, null, " ")))
    }

    @Test fun joinsQuickRepeatsOfOneSettingIntoOneStep() = runBlocking {
        val editor = opened()
        editor.set(Settings.title, "G")
        editor.set(Settings.title, "Gr")
        assertTrue(editor.undo())
        assertNull(editor.state.value.title)
        // The two quick title sets are joined into one step, so one undo reaches null and a second
        // has nothing left to undo.
        assertEquals(false, editor.undo())
    }

    @Test fun refusesEditsToARecipeOfANewerVersion() = runBlocking {
        val figure = imported("plate")
        // Raising the recipe's version makes the figure read-only for this build.
        Files.writeString(bench.folder.root.resolve("figures/plate/recipe.yaml"), recipe().replace("version: 1", "version: 99"))
        assertEquals("read_only.newer_version", refusal(bench.open(figure).set(Settings.title, "x")))
    }

    @Test fun asksAboutAValueWithARowAndNoColumn() {
        val problem = DataProblem(DataProblem.Kind.NotANumber, 3, null, "n/a")
        // A problem with a row and no column still yields a view, with an empty column name rather
        // than a failure.
        assertEquals("", RawProblems(listOf(problem), emptyList(), emptyList()).view(problem, ImportChoices()).column)
    }

    @Test fun refusesAFileOver200MiB() = runBlocking {
        val big = dir.resolve("big.csv")
        // setLength makes a file one byte over 200·1024·1024 = 209,715,200 bytes without writing
        // any content.
        RandomAccessFile(big.toFile(), "rw").use { it.setLength(209_715_201) }
        assertEquals("unreadable.too_large", assertIs<Workbench.Opening.Refused>(bench.import(big, null)).why.key)
    }

    @Test fun countsDistinctFiguresAndLetsProPast() = runBlocking {
        val ledger = ExportLedger(dir.resolve("exports.json"))
        for (id in listOf("a", "b", "c")) ledger.count(id, OffsetDateTime.now())
        // b is already counted, so it gets FreeAgain. A fourth distinct figure d needs pro, since
        // three are counted.
        assertEquals(ExportRight.FreeAgain(2, 3), ledger.right("b", false))
        assertEquals(ExportRight.NeedsPro(3), ledger.right("d", false))
        // pro is set before bench is first read, so the lazy bench is built with Paid(true).
        pro = true
        val editor = bench.open(imported("d"))
        assertEquals(ExportRight.Pro, assertIs<FigureEditor.Exported.Done>(editor.export()).right)
    }

    companion object {
        /**
         * The third A value, n/a, is the only one the import cannot read.
         */
        const val CSV = "group,value\nA,1.2\nA,1.5\nA,n/a\nA,1.4\nB,2.2\nB,2.5\nB,2.1\nB,2.4\n"
    }
}
