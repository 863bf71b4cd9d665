package com.bradania.bench.records

import java.nio.file.Path
import java.time.OffsetDateTime
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The rules the jobs rest on: schemas, names, hashes and text. */
class RulesTest {
    @TempDir lateinit var root: Path

    private fun recipe(text: String) = FigureFile.read("figures/f/recipe.yaml", text.toByteArray())
    private val head = "bradania: recipe\nversion: 1\nid: 0190a1b2-c3d4-7e5f-8a6b-7c8d9e0f1a2b\n"

    @Test fun `schema violations withhold the recipe and name their path`() {
        val bad = recipe(head + "kind: pie\ntest:\n  confidence: 1.5\n  pairs: [[A]]\n")
        assertNull(bad.recipe)
        assertEquals(listOf("kind" to "enum", "test/confidence" to "exclusiveMaximum", "test/pairs/0" to "minItems"),
            bad.problems.map { it.path to it.keyword })
        val unknown = recipe(head + "kind: xy\ntitel: A\n")
        assertEquals("did you mean title?", unknown.problems.single().hint)
        assertTrue(unknown.recipe != null)
        assertEquals(listOf("version is missing"), recipe("bradania: recipe\nid: x\nkind: xy\n").problems
            .filter { it.keyword == "required" }.map { it.message.substringAfter(": ") })
        assertFailsWith<IllegalStateException> { JsonSchema.parse("""{"properties": {}, "format": "date"}""") }
    }

    @Test fun `names follow the file rules`() {
        assertTrue(RecordWriter.isName("2026-01-01-" + "a".repeat(66) + ".md"))
        assertTrue(listOf("a/b", ".hidden", "a:b", "2026-01-01-" + "a".repeat(67) + ".md").none(RecordWriter::isName))
        val folder = ResearchFolder.create(root, null, "en")
        val e = assertFailsWith<RecordException> { RecordWriter(folder, "00000000").create("a/b", "T") }
        assertEquals(RecordException.Reason.InvalidName, e.reason)
        root.resolve("figures/a-b").toFile().mkdirs()
        assertEquals("a-b-2", RecipeWriter(folder).freeName(" a/b. "))
        val invalid = assertFailsWith<RecordException> { RecipeWriter(folder).create("f", mapOf("kind" to "pie")) }
        assertEquals(RecordException.Reason.InvalidRecipe, invalid.reason)
    }

    @Test fun `hashes show a prediction edited after the lock`() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256Hex("abc".toByteArray()))
        assertEquals(sha256Hex("v1\nprediction\nx\ncriteria\ny\ndue\n\n".toByteArray()), Hashes.prediction("x", "y", null))
        val folder = ResearchFolder.create(root, null, "en")
        val writer = RecordWriter(folder, "0a1b2c3d", { OffsetDateTime.parse("2026-01-01T00:00:00Z") })
        val empty = writer.create("r", "R")
        assertEquals(RecordException.Reason.EmptyPrediction, assertFailsWith<RecordException> { writer.lockPrediction(empty) }.reason)
        assertEquals(RecordException.Reason.JudgmentNeedsPrediction,
            assertFailsWith<RecordException> { writer.judge(empty, Judgment.AsPredicted, null) }.reason)
        writer.lockPrediction(writer.setSection(empty, SectionKey.Prediction, "x"))
        val file = root.resolve(empty.file)
        file.writeText(file.readText().replace("\nx\n", "\ny\n"))
        val edited = folder.record(empty.file)
        assertTrue(edited.isPredictionEditedAfterLock)
        assertTrue(edited.problems.single().message.startsWith("prediction_sha256 is"))
    }

    @Test fun `a version 1 record is read as version 2`() {
        val record = RecordFile.read("records/2020-01-01-old.md",
            "---\nversion: 1\nid: 0190a1b2-c3d4-7e5f-8a6b-7c8d9e0f1a2b\ntitle: Old\ncreated: 2020-01-01T00:00:00Z\nstatus: stopped\n---\n".toByteArray())
        assertEquals(listOf(RecordFile.Format.Version1, Judgment.Undecided, NextStep.Stop), listOf(record.format, record.judgment, record.next))
    }

    @Test fun `text is stripped, folded, decoded and matched as the files need`() {
        assertEquals("a b", "\u3000\u001c a b\t\u0085".strip())
        assertEquals("\u200ba", "\u200ba".strip())
        assertEquals("strasse", CaseFolding.fold("STRAßE"))
        assertEquals("a", TextEncoding.Utf8.decode("\uFEFFa".toByteArray()))
        assertEquals(listOf("gb18030", "big5", "euc-kr"), listOf(TextEncoding.Gb18030, TextEncoding.Big5, TextEncoding.EucKr).map { it.id })
        assertEquals("中文", TextEncoding.Gb18030.decode("中文".toByteArray(TextEncoding.Gb18030.charset)))
        assertEquals("Control", Near.name("contrl", listOf("Control", "Treated")))
        assertNull(Near.hint("xyz", listOf("Control", "Treated")))
        assertFailsWith<NotReadableException> { byteArrayOf(0xC3.toByte()).decodeUtf8() }
    }
}
