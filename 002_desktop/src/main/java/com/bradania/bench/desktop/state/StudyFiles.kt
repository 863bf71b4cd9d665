package com.bradania.bench.desktop.state

import com.bradania.bench.scripts.Scripts
import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.FontSource
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.RecordWriter
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.SectionKey
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The file work of one study: records through [RecordWriter], figures through [engine]. Every
 * piece of it runs on [dispatcher] through [work].
 */
class StudyFiles(
    val folder: ResearchFolder,
    device: String,
    version: String,
    fonts: FontSource,
    private val now: () -> OffsetDateTime,
    private val dispatcher: CoroutineDispatcher,
) {
    val root: Path get() = folder.root
    val engine: FigureEngine = FigureEngine(folder, version, device, fonts, Scripts)
    internal val writer = RecordWriter(folder, device, now)

    /** A record written with the fields it refused, by field. */
    class Written(val record: RecordFile, val refused: Map<Field, RecordException.Reason>)

    /** Runs [block] on the file dispatcher; it gets this both as receiver and as argument. */
    suspend fun <T> work(block: StudyFiles.(StudyFiles) -> T): T = withContext(dispatcher) { block(this@StudyFiles, this@StudyFiles) }

    /**
     * The record at [file], or, when it moved, the one with [id]; null when neither is there. A file
     * without a readable id (of a newer version, or unreadable) at [file] is still that record.
     */
    fun find(file: String, id: String?): RecordFile? {
        try {
            val record = folder.record(file)
            if (id == null || record.id == null || record.id == id) return record
        } catch (_: NoSuchFileException) {
        }
        return id?.let(::findEarlier)
    }

    fun findEarlier(id: String): RecordFile? = folder.records().firstOrNull { it.id == id }

    /** A new record titled [title], named after it under a free name, following [earlier]. */
    fun newRecord(title: String, earlier: RecordFile?): RecordFile {
        val date = now().toLocalDate()
        val name = Names.free(Names.of(title).ifEmpty { "record" }) {
            Files.exists(root.resolve("records").resolve("$date-$it.md"))
        }
        return writer.create(name, title, follows = earlier)
    }

    fun create(title: String, earlier: RecordFile?): RecordFile = newRecord(title, earlier)

    /**
     * Writes typed [edits] into [base], each field on its own, so that one refused field keeps the
     * others. A change on disk is not a refusal and goes up.
     */
    fun write(base: RecordFile, edits: Map<Field, String>, added: Map<Field, List<Marks.Mark>>): Written {
        var record = base
        val refused = mutableMapOf<Field, RecordException.Reason>()
        for ((field, typed) in edits) {
            try {
                record = when (val key = field.section) {
                    null -> if (field == Field.Title) writer.setTitle(record, typed) else writer.setDue(record, due(typed))
                    else -> writer.setSections(record, mapOf(key to RecordText.written(record, field, typed, added[field].orEmpty())))
                }
            } catch (e: RecordException) {
                if (e.reason == RecordException.Reason.ChangedOnDisk) throw e
                refused[field] = e.reason
            }
        }
        return Written(record, refused)
    }

    private fun due(typed: String): LocalDate? = typed.trim().takeIf { it.isNotEmpty() }?.let {
        try {
            LocalDate.parse(it)
        } catch (_: DateTimeParseException) {
            throw RecordException(RecordException.Reason.InvalidFrontMatter, "due")
        }
    }

    /** The name the record's file should have after its title, or null when it has it already. */
    fun nameAfterTitle(record: RecordFile): String? {
        val title = record.title?.takeIf { it.isNotBlank() } ?: return null
        val name = Names.of(title).ifEmpty { return null }
        val now = record.file.substringAfterLast('/').removeSuffix(".md").replace(DATE, "")
        return name.takeIf { it != now }
    }

    fun rename(record: RecordFile, name: String): RecordFile = writer.rename(record, name).record

    fun setFollows(record: RecordFile, earlier: RecordFile?): RecordFile = writer.setFollows(record, earlier)

    fun unlink(record: RecordFile, figure: String): RecordFile = writer.unlinkResult(record, figure)

    fun link(record: RecordFile, figure: String): RecordFile = writer.linkResult(record, figure)

    fun lock(record: RecordFile): RecordFile = writer.lockPrediction(record)

    fun confirmDraft(record: RecordFile): RecordFile = writer.confirmDraft(record)

    /** Writes a record whose file went away back where it was, and reads it again. */
    fun putBack(record: RecordFile): RecordFile {
        val text = record.text ?: throw RecordException(RecordException.Reason.ReadOnly, record.file)
        val path = root.resolve(record.file)
        Files.createDirectories(path.parent)
        Files.writeString(path, text, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        return folder.record(record.file)
    }

    fun facts(record: RecordFile): RecordFacts =
        RecordFacts(folder.predictionState(record), record.id?.let(folder::history) ?: emptyList())

    /** Writes [texts] into the sections of [record]. */
    internal fun setSections(record: RecordFile, texts: Map<SectionKey, String>): RecordFile = writer.setSections(record, texts)

    private companion object {
        val DATE = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}-")
    }
}
