/*
 * Drives a whole figure flow in a bench app whose entitlement is a mutable Paid flag. A record is
 * written, four pasted tables are each imported and exported, and the first figure is linked into
 * the record. The Pro flag is then turned on to show the blocked export going through. The free
 * limit of three exports is checked through the news each export leaves.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.FigureNews
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.records.ResearchFolder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class FigureJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Starts free. The test sets isPro partway through, so the app has to read this same object on
     * every export.
     */
    private val paid = Paid(false)

    @Test
    fun `pasted tables become figures, three export free, the fourth asks for Pro and Pro unlocks it`() = bench(dir, entitlement = paid) {
        val root = dir.resolve("Figures")
        ResearchFolder.create(root, "Figures", "en")
        start(root)
        open.newRecord()
        val desk = assertIs<Page.Record>(open.page.value).desk
        desk.typed(Field.Title, "Growth")
        desk.typed(Field.Prediction, "B grows more than A.")
        desk.leave()
        val record = open.folder.records().single().file
        val names = mutableListOf<String>()
        // Each paste differs only in its first value (1.1, 1.2, 1.3, 1.4), so the four tables are
        // distinct. Each figure's news is captured right after its export.
        val news = (1..4).map { i ->
            open.paste("group\tvalue\nA\t1.$i\nA\t2\nA\t3\nB\t4\nB\t5\nB\t6\n")
            val session = assertIs<Page.Import>(open.page.value).session
            assertNull(open.finishImport(session))
            val work = assertIs<Page.Figure>(open.page.value).work
            names += work.name
            work.export()
            work.news.value
        }
        open.openRecord(record)
        // link returns true for the named figure, and the next line checks that the record on disk
        // lists it.
        assertTrue(assertIs<Page.Record>(open.page.value).desk.link(names[0]))
        assertEquals(listOf(names[0]), open.folder.records().single().figures)
        news.take(3).forEach { made ->
            val files = assertIs<FigureNews.Exported>(made, "$made").files
            assertTrue(files.isNotEmpty())
            files.forEach { assertTrue(Files.exists(root.resolve(it)), it) }
        }
        // The fourth export, made while still free, reports NeedsPro instead of files.
        assertEquals(FigureNews.NeedsPro, news[3])
        // The fourth figure is reopened first and Pro is turned on afterwards, so the retried
        // export sees the new entitlement.
        open.openFigure(names[3])
        paid.isPro = true
        val work = assertIs<Page.Figure>(open.page.value).work
        work.export()
        assertIs<FigureNews.Exported>(work.news.value)
    }
}
