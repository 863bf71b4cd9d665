/*
 * Drives study jobs of the app through bench: starting on a folder, creating a study at a chosen
 * place, the recent list, turning a plain folder into a study, closing, keeping settings and
 * finding records. Each test gets a fresh JUnit temp folder, makes studies in it with
 * ResearchFolder.create, calls the app's jobs, then reads the place, the open study and the
 * settings store. The platform's chosen field is what its folder chooser answers.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.Appearance
import com.bradania.bench.desktop.state.OpenProblem
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Place
import com.bradania.bench.desktop.state.SettingsStore
import com.bradania.bench.records.ResearchFolder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class StudyJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates a study under the temp folder whose name is also its title, as the "Drift" check
     * shows.
     */
    private fun study(name: String): Path {
        val root = dir.resolve(name)
        ResearchFolder.create(root, name, "en")
        return root
    }

    @Test
    fun `start opens the asked folder and remembers it`() = bench(dir) {
        val root = study("Drift")
        start(root)
        assertEquals(root, open.folder.root)
        assertEquals("Drift", open.view.value.title)
        // The started study heads the recent list.
        assertEquals(root.toString(), store.settings.value.recent.first().path)
    }

    @Test
    fun `a new study is created where chosen and opened on a new record`() = bench(dir) { platform ->
        beginStudy()
        val form = assertIs<Place.NewStudy>(place.value).form
        form.title("Seed growth")
        // Must be set before choosePlace, whose chooser answers it; the study then lands in a
        // subfolder named after its title.
        platform.chosen = Files.createDirectories(dir.resolve("elsewhere"))
        choosePlace(form)
        create(form)
        val root = dir.resolve("elsewhere/Seed growth")
        assertEquals(root, open.folder.root)
        assertNotNull(ResearchFolder.open(root))
        assertIs<Page.Record>(open.page.value)
    }

    @Test
    fun `a recent study reopens and a forgotten one leaves the list`() = bench(dir) {
        val first = study("One")
        val second = study("Two")
        open(first)
        open(second)
        // openRecent takes the app itself and the entry of the first study.
        openRecent(this, store.settings.value.recent.first { it.path == first.toString() })
        assertEquals(first, open.folder.root)
        forget(second)
        // Forgetting Two leaves only One in the list, and the app shows the start place.
        assertEquals(listOf(first.toString()), store.settings.value.recent.map { it.path })
        assertIs<Place.Start>(place.value)
    }

    @Test
    fun `a plain folder becomes a study, and a missing one is told`() = bench(dir) {
        val plain = Files.createDirectories(dir.resolve("notes"))
        open(plain)
        // A folder without a study is reported on the start place as NoStudy, not thrown.
        assertEquals(OpenProblem.Kind.NoStudy, assertIs<Place.Start>(place.value).problem?.kind)
        makeStudyOf(plain)
        assertEquals(plain, open.folder.root)
        open(dir.resolve("gone"))
        assertEquals(OpenProblem.Kind.Missing, assertIs<Place.Start>(place.value).problem?.kind)
    }

    @Test
    fun `closing the study stops it reopening at start`() = bench(dir) {
        start(study("Kept"))
        closeStudy()
        assertIs<Place.Start>(place.value)
        // A new store over the same settings.json reads what closeStudy saved, so the change
        // reached disk.
        assertEquals(false, SettingsStore(it.appFolder.resolve("settings.json")).settings.value.reopen)
    }

    @Test
    fun `settings changes are kept for the next start`() {
        // Both bench runs use the same temp folder and so the same app folder; the second app
        // reads the settings the first stored.
        bench(dir) {
            store.change { it.copy(appearance = Appearance.Dark, showRecordsToReaders = false) }
        }
        bench(dir) {
            assertEquals(Appearance.Dark, store.settings.value.appearance)
            assertEquals(false, store.settings.value.showRecordsToReaders)
        }
    }

    @Test
    fun `find picks the record that holds the word`() = bench(dir) {
        start(study("Search"))
        open.newRecord()
        val desk = assertIs<Page.Record>(open.page.value).desk
        desk.typed(com.bradania.bench.desktop.state.Field.Title, "Light and roots")
        desk.typed(com.bradania.bench.desktop.state.Field.Question, "Do seedlings bend towards blue light?")
        // Leaving the desk and refreshing come before the search, so the typed fields are part of
        // the view that found reads.
        desk.leave()
        open.refresh()
        val found = open.found(open.view.value, "seedlings")
        assertEquals(1, found.records.size)
        assertTrue(open.found(open.view.value, "zebra").records.isEmpty())
    }
}
