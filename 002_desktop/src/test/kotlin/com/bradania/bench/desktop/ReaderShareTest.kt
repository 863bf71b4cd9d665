/*
 * Checks the exchange with a family folder in both directions. A bench app wired with a Family
 * service writes its records into bench/index.json there. An inbox item dropped into bench/inbox
 * is merged into the matching record's section and then deleted. Telemetry is off and the other
 * optional services are null, so Family does the work. share.changed and share.lookNow trigger
 * each round directly, and eventually waits for its effect on disk.
 */
package com.bradania.bench.desktop

import com.bradania.bench.desktop.services.BenchTelemetry
import com.bradania.bench.desktop.services.Family
import com.bradania.bench.desktop.services.FamilyFolder
import com.bradania.bench.desktop.services.ServiceStore
import com.bradania.bench.desktop.services.Services
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.SectionKey
import com.bradania.family.BenchIndex
import com.bradania.family.BenchInboxItem
import com.bradania.family.BenchSection
import com.bradania.family.FamilyParagraphLink
import com.bradania.family.ReaderEdition
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ReaderShareTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `records are shared with a reader, and its inbox item lands as a ground`() {
        val family = Files.createDirectories(dir.resolve("family"))
        Files.writeString(family.resolve("app-read.json"), "{}")
        // A services factory per TestPlatform, so the service store and family state files live in
        // that platform's app folder.
        val services = { p: TestPlatform ->
            val store = ServiceStore(p.appFolder.resolve("services.json"))
            Services(
                store, BenchTelemetry(null, null, false, false), null, null,
                Family(FamilyFolder(family), "linux", p.appFolder.resolve("family-v1.json"), store, { null }),
                "1.0.0", {},
            )
        }
        val root = dir.resolve("Shared")
        ResearchFolder.create(root, "Shared", "en")
        bench(dir, services) {
            start(root)
            open.newRecord()
            val desk = (open.page.value as Page.Record).desk
            desk.typed(Field.Title, "Leaf spots")
            desk.typed(Field.Question, "Why do the leaves spot?")
            desk.leave()
            open.openRecord(open.folder.records().single().file)
            // The id is read after reopening the saved record; the !! fails the test if the record
            // has none.
            val id = open.folder.records().single().id!!
            share.changed()
            share.lookNow()
            val index = family.resolve("bench/index.json")
            // Polls until the index exists and lists this record's id, because the share writes it
            // in the background.
            eventually { Files.exists(index) && BenchIndex.decode(Files.readString(index)).records.any { it.id == id } }
            assertTrue(Files.exists(family.resolve("app-bench.json")))

            val link = FamilyParagraphLink(ReaderEdition.READ, "paper-1", 3)
            // Addressed to this record's id and the QUESTION section, with a paragraph link URL.
            // Its text is what should later appear in the record's Question section.
            val item = BenchInboxItem("item-1", Instant.now(), ReaderEdition.READ, id, BenchSection.QUESTION, link.url, "Spots follow the rain.", "Ito 2020")
            Files.createDirectories(family.resolve("bench/inbox"))
            Files.writeString(family.resolve("bench/inbox/item-1.json"), item.encode())
            share.lookNow()
            // The merged text shows up in the record's Question section, read back from disk.
            eventually { open.folder.records().single().section(SectionKey.Question)?.text?.contains("Spots follow the rain.") == true }
            // The inbox file is removed just after the ground is written.
            eventually { Files.list(family.resolve("bench/inbox")).use { it.toList() }.isEmpty() }
            // Lists the folder once more and expects it to be empty.
            assertEquals(emptyList(), Files.list(family.resolve("bench/inbox")).use { it.toList() })
        }
    }
}
