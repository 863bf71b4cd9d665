/*
 * Tests the record desk over a research folder on disk: typing saved after a pause, locking and
 * judging, settling outside edits field by field, protecting the title, newer file versions,
 * recovering typing after a crash, and a save racing with more typing. newDesk starts the app in a
 * Roots folder and opens a new record. writtenAndOpenedAgain gives a desk on an already saved
 * record, plus its file path, for tests that edit the file behind the desk.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskPage
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.Trouble
import com.bradania.bench.desktop.state.UnsavedStore
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.SectionKey
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class RecordDeskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates Roots only if it cannot be opened yet, so a second call under the same temp dir
     * reuses the existing folder.
     */
    private suspend fun com.bradania.bench.desktop.state.BenchApp.newDesk(): RecordDesk {
        val root = dir.resolve("Roots")
        if (ResearchFolder.open(root) == null) ResearchFolder.create(root, "Roots", "en")
        start(root)
        open.newRecord()
        return assertIs<Page.Record>(open.page.value).desk
    }

    /**
     * single() fails if the folder holds no record or more than one, which the race test below
     * relies on.
     */
    private fun Study.onDisk(): RecordFile = folder.records().single()

    private suspend fun RecordDesk.write() {
        typed(Field.Title, "Blue light")
        typed(Field.Question, "Do roots bend away from blue light?")
        typed(Field.Prediction, "They bend away within two days.")
    }

    @Test
    fun `typing is saved after the pause, then locked and judged`() = bench(dir) {
        val desk = newDesk()
        desk.write()
        // Saving waits for a pause, so the test polls until the prediction text reaches the file.
        eventually { open.folder.records().singleOrNull()?.section(SectionKey.Prediction)?.text?.contains("two days") == true }
        assertEquals("Blue light", open.onDisk().title)
        // After a successful lock, the desk's page is expected to be Facing.
        assertTrue(desk.lock())
        assertTrue(open.onDisk().isPredictionLocked)
        assertEquals(DeskPage.Facing, desk.view.value.page)
        desk.judge(Judgment.AsPredicted)
        desk.choose(NextStep.Continue)
        desk.leave()
        val record = open.onDisk()
        assertEquals(Judgment.AsPredicted, record.judgment)
        assertEquals(NextStep.Continue, record.next)
        // The record's history, keyed by its id, is expected to hold two entries by now.
        assertEquals(2, open.folder.history(record.id!!).size)
    }

    /** A record written and left, then opened again: its new desk and the path of its file. */
    private suspend fun BenchApp.writtenAndOpenedAgain(): Pair<RecordDesk, Path> {
        val desk = newDesk()
        desk.write()
        desk.leave()
        val record = open.onDisk()
        open.openRecord(record.file)
        // Takes the new desk from the page and builds the absolute path by resolving the record's
        // file against the folder root.
        return assertIs<Page.Record>(open.page.value).desk to open.folder.root.resolve(record.file)
    }

    @Test
    fun `an outside change is offered, and keep-mine and take-theirs settle it`() = bench(dir) {
        val (again, path) = writtenAndOpenedAgain()
        again.typed(Field.Question, "Mine")
        again.typed(Field.Criteria, "Also mine")
        // Edits the file directly, replacing the question and adding text under Criteria, so both
        // fields differ on disk while the desk holds its own typed values.
        Files.writeString(path, Files.readString(path)
            .replace("Do roots bend away from blue light?", "Theirs")
            .replace("## Criteria", "## Criteria\n\nTheir criteria"))
        again.lookAtDisk()
        assertEquals("Theirs", again.view.value.fields.getValue(Field.Question).theirs)
        again.keepMine(Field.Question)
        // The revision before taking theirs, kept to show that taking creates a new revision.
        val shown = again.view.value.fields.getValue(Field.Criteria).revision
        again.takeTheirs(Field.Criteria)
        val taken = again.view.value.fields.getValue(Field.Criteria)
        assertNull(taken.theirs)
        // The box takes a text only on a new revision: the taken one is what it shows, and the next keystroke adds to it.
        assertEquals("Their criteria", taken.text.trim())
        assertNotEquals(shown, taken.revision)
        again.typed(Field.Criteria, taken.text.trim() + ", more")
        again.leave()
        val after = open.onDisk()
        assertEquals("Mine", after.section(SectionKey.Question)?.text?.trim())
        assertEquals("Their criteria, more", after.section(SectionKey.Criteria)?.text?.trim())
    }

    @Test
    fun `an emptied title is not saved, and Enter shows the saved title again`() = bench(dir) {
        val (again, path) = writtenAndOpenedAgain()
        again.typed(Field.Title, "")
        // Waits past the save pause. The file still holding the old title shows the empty title
        // was not written.
        delay(2000)
        assertEquals("Blue light", open.onDisk().title)
        again.titleDone()
        assertEquals("Blue light", again.view.value.text(Field.Title))
        again.leave()
        assertEquals("Blue light", open.onDisk().title)
        assertTrue(Files.exists(path))
    }

    @Test
    fun `a record rewritten by a newer version is still there, not deleted`() = bench(dir) {
        val (again, path) = writtenAndOpenedAgain()
        // (?m) makes ^ and $ match each line, so only the version line changes: whatever follows
        // "version: " becomes 99.
        Files.writeString(path, Files.readString(path).replaceFirst(Regex("(?m)^version: .*$"), "version: 99"))
        again.lookAtDisk()
        assertIs<Trouble.Newer>(again.view.value.trouble)
    }

    @Test
    fun `typing left by a crash comes back when the record opens again`() = runBlocking {
        val platform = TestPlatform(dir)
        // The app's own scope. Cancelling it partway through the pause acts like the process dying
        // before the pending save runs.
        val crashing = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val first = newApp(platform, crashing)
        val desk = first.newDesk()
        desk.write()
        desk.leave()
        val file = first.open.onDisk().file
        first.open.openRecord(file)
        val typing = assertIs<Page.Record>(first.open.page.value).desk
        typing.typed(Field.Criteria, "Bent more than 10 degrees")
        typing.lookAtDisk()
        // The app goes away before the pause is over: nothing more is written.
        crashing.cancel()
        // The file lacks the typed criteria, so the text that comes back below has to come from
        // the kept unsaved typing.
        assertFalse(first.open.onDisk().text!!.contains("10 degrees"))
        // A new app over the same temp dir, which means the same app folder and its unsaved store.
        bench(dir) {
            start(dir.resolve("Roots"))
            open.openRecord(file)
            val back = assertIs<Page.Record>(open.page.value).desk
            assertEquals("Bent more than 10 degrees", back.view.value.text(Field.Criteria))
            // hasUnsaved marks the restored text as not yet written to the file.
            assertTrue(back.hasUnsaved)
        }
    }

    @Test
    fun `typing on while the first save creates the record makes no second record`() = runBlocking {
        // The desk's own jobs wait 600 ms for their turn: the first save, begun 2 s after the title,
        // has written the new record and waits until 2.6 s to take it when the question comes at 2.3 s.
        val late = object : CoroutineDispatcher() {
            // Every job dispatched on this scope first sleeps 600 ms on an IO thread, which delays
            // each of the desk's own jobs.
            override fun dispatch(context: CoroutineContext, block: Runnable) =
                Dispatchers.IO.dispatch(context) { Thread.sleep(600); block.run() }
        }
        val scope = CoroutineScope(SupervisorJob() + late)
        // Only the app scope gets the delay; the two dispatchers passed after it are the plain IO
        // and Default ones.
        val app = BenchApp(TestPlatform(dir), "1.0.0", scope, Dispatchers.IO, Dispatchers.Default)
        try {
            val desk = app.newDesk()
            desk.typed(Field.Title, "Blue light")
            desk.titleDone()
            // 2.3 s lands while the first save is waiting for its turn; the later 4 s gives both
            // saves time to finish.
            delay(2300)
            desk.typed(Field.Question, "Do roots bend?")
            delay(4000)
            // onDisk uses single(), so a second record made by the race fails here.
            assertEquals("Do roots bend?", app.open.onDisk().section(SectionKey.Question)?.text?.trim())
        } finally {
            // The app quits before its scope is cancelled, so quitting can still use that scope.
            app.quit()
            scope.cancel()
        }
    }

    @Test
    fun `a resumed new record, once made, is not resumed again`() = bench(dir) { platform ->
        val root = dir.resolve("Roots")
        ResearchFolder.create(root, "Roots", "en")
        // Keeps typing for a record not yet made, under NEW_RECORD for this folder, before the app
        // starts.
        val kept = UnsavedStore(platform.appFolder.resolve("unsaved"))
        kept.keep(UnsavedStore.Unsaved(root.toString(), UnsavedStore.NEW_RECORD, emptyMap(), mapOf(Field.Title to "Blue light", Field.Question to "Do roots bend?")))
        start(root)
        // start resumes the kept typing onto a record desk, and leaving saves it as one record.
        assertIs<Page.Record>(open.page.value).desk.leave()
        assertEquals(1, open.folder.records().size)
        // Once the record is saved, the NEW_RECORD entry is gone, so a later start will not resume
        // it again.
        assertNull(kept.find(root.toString(), UnsavedStore.NEW_RECORD))
    }
}
