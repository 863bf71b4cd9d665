package com.bradania.bench.records

import com.bradania.bench.records.RecordException.Reason.Draft
import com.bradania.bench.records.RecordException.Reason.DraftFigure
import com.bradania.bench.records.RecordException.Reason.EmptyPrediction
import com.bradania.bench.records.RecordException.Reason.InvalidFrontMatter
import com.bradania.bench.records.RecordException.Reason.InvalidName
import com.bradania.bench.records.RecordException.Reason.JudgmentNeedsPrediction
import com.bradania.bench.records.RecordException.Reason.NoFigure
import com.bradania.bench.records.RecordException.Reason.ReadOnly
import java.io.IOException
import java.nio.file.Path
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/**
 * Writes records: creating one, editing its front matter and sections, locking the prediction,
 * linking results, judging, and renaming with the links that point at it.
 *
 * Everything writes against one [ResearchFolder], and refuses a folder of a newer version or a
 * record that is not writable. Inject [now] in tests.
 */
class RecordWriter(
    private val folder: ResearchFolder,
    private val device: String,
    private val now: () -> OffsetDateTime = OffsetDateTime::now,
    private val ids: UuidV7 = UuidV7(),
) {
    init {
        // History entry file names carry the device, so its shape is checked once here.
        require(DeviceId.SHAPE.matches(device)) { "a device is 8 hex digits: $device" }
    }

    /**
     * Creates a record under `records/`, named by today's date and [name], with its front matter
     * and one empty heading per section, writes it as a new file, and returns it.
     */
    fun create(
        name: String,
        title: String,
        authors: List<Author> = emptyList(),
        follows: RecordFile? = null,
        due: LocalDate? = null,
    ): RecordFile {
        val info = checkFolder()
        val now = time()
        val file = "${now.toLocalDate()}-${nfc(strip(name))}.md"
        // The blank check is needed because a blank name still yields a valid-looking "date-.md".
        // MAX_NAME counts the whole file name: the 11-character date prefix and ".md" leave 66
        // code points for the name.
        if (name.isBlank() || !isName(file)) throw RecordException(InvalidName, file)

        val heading = titleLine(title)
        val front = buildMap {
            put("bradania", "record")
            put("version", 2L)
            put("id", ids.next())
            put("title", heading)
            put("created", Times.text(now))
            if (authors.isNotEmpty()) put("authors", authors.map { author ->
                val kind = author.kind
                if (kind == null) author.name else mapOf("name" to author.name, "kind" to kind.id)
            })
            // A parent without a readable id is refused before anything is written.
            if (follows != null) put("follows", follows.id ?: invalid("id", follows))
            if (due != null) put("due", due.toString())
        }
        val text = buildString {
            append(frontMatter(front))
            append("\n# $heading\n")
            for (key in SectionKey.entries) append("\n## ${SectionNames.heading(key, info.language)}\n")
        }
        val url = folder.root.resolve("records").resolve(file)
        FileWriting.createNew(url, text)
        return RecordFile("records/$file", text.toByteArray())
    }

    // ---- Maintenance ----

    /** Re-titles a record. */
    fun setTitle(record: RecordFile, title: String): RecordFile =
        edit(record) { it.title(titleLine(title)) }

    /** Sets the due date, or removes it with null. */
    fun setDue(record: RecordFile, due: LocalDate?): RecordFile =
        edit(record) { if (due == null) it.remove("due") else it.set("due", due.toString()) }

    /** Writes the given sections' text back, in one edit. */
    fun setSections(record: RecordFile, texts: Map<SectionKey, String>): RecordFile =
        edit(record) { edit ->
            for ((key, text) in texts) edit.section(key, text)
        }

    /** One section. See [setSections]. */
    fun setSection(record: RecordFile, key: SectionKey, text: String): RecordFile =
        setSections(record, mapOf(key to text))

    /**
     * Fills in a section's marks. Refused when anything other than the mark lines would change;
     * it does not move `updated`.
     */
    fun setSectionMarks(record: RecordFile, key: SectionKey, text: String): RecordFile {
        // A missing section reads as empty text.
        val current = record.section(key)?.text ?: ""
        // The section without its mark lines and without leading and trailing blank lines.
        fun prose(section: String): List<String> = normalizedText(section).split("\n")
            .filterNot(Hashes::isMarkLine)
            .dropWhile(String::isBlankLine)
            .dropLastWhile(String::isBlankLine)
        // Only prose is compared, so mark lines may be added, changed or removed, and blank lines
        // at either end are ignored.
        require(prose(current) == prose(text)) { "${record.file}: more than the marks of ${key.id} would change" }
        // touch = false leaves `updated` as it was.
        return edit(record, touch = false) { it.section(key, text) }
    }

    /** Puts a name on a section's heading, or takes it off with null. */
    fun nameSection(record: RecordFile, key: SectionKey, heading: String?): RecordFile = edit(record) { edit ->
        val names = record.parsed!!.renamed
        // Turning the name off removes the key; it is not set to null.
        val changed = if (heading == null) names - key.id else names + (key.id to nfc(strip(heading)))
        // No remaining names removes the key rather than writing an empty map.
        if (changed.isEmpty()) edit.remove("sections") else edit.set("sections", changed)
    }

    /** Confirms a draft by removing its `draft` key. */
    fun confirmDraft(record: RecordFile): RecordFile = edit(record) { it.remove("draft") }

    // ---- Prediction ----

    /**
     * Locks the prediction: writes the lock time and the prediction's hash, with a history entry
     * that carries the Prediction and Criteria sections. Refused for a draft and for an empty
     * prediction.
     */
    fun lockPrediction(record: RecordFile): RecordFile {
        checkWritable(record)
        if (record.isDraft) throw RecordException(Draft)
        if (!record.hasPrediction) throw RecordException(EmptyPrediction)
        // A `due` that does not read as a date is refused rather than copied into the entry.
        val due = record.front["due"]
        // A `due` key whose value does not read as a date is refused.
        if (due != null && record.due == null) invalid("due", record)
        // One time is used for the lock time, the entry's time and `updated`, so all three match.
        val now = time()
        val hash = record.predictionSha256!!
        return edit(
            record, now = now,
            entry = {
                history(
                    record, HistoryEvent.PredictionLocked, now, mapOf("due" to due, "prediction_sha256" to hash),
                    listOf(SectionKey.Prediction, SectionKey.Criteria),
                )
            },
        ) {
            it.set("prediction_locked", Times.text(now))
            it.set("prediction_sha256", hash)
        }
    }

    // ---- Judging ----

    /**
     * Judges the record against its prediction: sets `judgment`, `judged` and `next`, and writes
     * the given reason and next text into their sections, with a history entry that carries the
     * Judgment and Next sections. Any judgment other than [Judgment.Undecided] needs a prediction.
     */
    fun judge(
        record: RecordFile,
        judgment: Judgment,
        next: NextStep?,
        reason: String? = null,
        nextText: String? = null,
    ): RecordFile {
        checkWritable(record)
        if (record.isDraft) throw RecordException(Draft)
        // Undecided is the one judgment allowed without a prediction.
        if (judgment != Judgment.Undecided && !record.hasPrediction) throw RecordException(JudgmentNeedsPrediction)
        val now = time()
        val texts = buildMap {
            if (reason != null) put(SectionKey.Judgment, reason)
            if (nextText != null) put(SectionKey.Next, nextText)
        }
        // Unlike lockPrediction, the entry reads the edited record, so the carried Judgment and
        // Next sections hold the texts just written.
        return edit(
            record, now = now,
            entry = { derived ->
                history(
                    derived, HistoryEvent.Judged, now,
                    mapOf("judgment" to judgment.id, "next" to next?.id), listOf(SectionKey.Judgment, SectionKey.Next),
                )
            },
        ) { edit ->
            edit.set("judgment", judgment.id)
            edit.set("judged", Times.text(now))
            // A null next step removes the key.
            if (next == null) edit.remove("next") else edit.set("next", next.id)
            // Only the texts that were given are written.
            for ((key, text) in texts) edit.section(key, text)
        }
    }

    // ---- Links ----

    /**
     * Links a result to a figure: adds the figure to `figures` and an image line for its preview
     * to the Result section, in one edit with a history entry. A figure already linked leaves the
     * record as it is; a draft figure is refused.
     */
    fun linkResult(record: RecordFile, figure: String): RecordFile {
        checkWritable(record)
        val recipe = folder.figure(figure) ?: throw RecordException(NoFigure, figure)
        // A figure without a recipe, or with a name that isValid rejects, is refused the same way
        // as a missing one.
        if (recipe.recipe == null || !isName(figure)) throw RecordException(NoFigure, figure)
        if (recipe.recipe.isDraft) throw RecordException(DraftFigure, figure)

        // Refused when the written `figures` value differs from the list read from it.
        if (record.front["figures"] != null && record.figures != record.front["figures"])
            invalid("figures", record)
        // Nothing is written and no history entry is made when the figure is already linked.
        if (figure in record.figures) return record
        val now = time()
        val picture = picture(figure)
        val result = record.section(SectionKey.Result)?.text ?: ""
        return edit(
            record, now = now,
            entry = {
                history(
                    record, HistoryEvent.ResultLinked, now, mapOf("figure" to figure, "prediction_sha256" to record.predictionSha256), emptyList(),
                )
            },
        ) { edit ->
            edit.set("figures", record.figures + figure)
            // The image line is added only once.
            if (picture !in result.lines()) edit.section(SectionKey.Result, if (result.isEmpty()) picture else "$result\n\n$picture")
        }
    }

    /**
     * Takes a figure out of `figures` and its image line out of the Result section, together. A
     * figure that is not linked leaves the record as it is.
     */
    fun unlinkResult(record: RecordFile, figure: String): RecordFile {
        checkWritable(record)
        // Refused when the written `figures` value differs from the list read from it.
        if (record.front["figures"] != null && record.figures != record.front["figures"])
            invalid("figures", record)
        // Nothing is written and no history entry is made when the figure is not linked.
        if (figure !in record.figures) return record
        val now = time()
        val result = record.section(SectionKey.Result)?.text ?: ""
        val lines = result.lines()
        // This is -1 when the image line is gone. The figure is still taken out of `figures`.
        val at = lines.indexOf(picture(figure))
        return edit(
            record, now = now,
            entry = {
                history(
                    record, HistoryEvent.ResultUnlinked, now, mapOf("figure" to figure, "prediction_sha256" to record.predictionSha256), emptyList(),
                )
            },
        ) { edit ->
            val rest = record.figures - figure
            // The key is removed rather than left as an empty list.
            if (rest.isEmpty()) edit.remove("figures") else edit.set("figures", rest)
            if (at >= 0) {
                // The blank line before the image line goes with it.
                val from = if (at > 0 && lines[at - 1].isBlankLine()) at - 1 else at
                // For example, lines "text", "", and the image line give at = 2 and from = 1, so
                // the section becomes "text".
                edit.section(SectionKey.Result, (lines.take(from) + lines.drop(at + 1)).joinToString("\n"))
            }
        }
    }

    /**
     * Sets the record this one follows, or removes the link with null. Refused when the new parent
     * is this record or comes after it.
     */
    fun setFollows(record: RecordFile, follows: RecordFile?): RecordFile {
        checkWritable(record)
        if (follows == null) return edit(record) { it.remove("follows") }
        val id = follows.id ?: invalid("id", follows)
        val own = record.id ?: invalid("id", record)
        // Walking the follow chain up from the new parent must not reach this record.
        val next = folder.records().associate { it.id to it.follows }
        // The walk starts at the new parent itself, so a record following itself is caught, and
        // take(next.size + 1) bounds it so a loop already in the folder cannot run forever. It
        // stops early at a record with no `follows`.
        if (generateSequence(id) { next[it] }.take(next.size + 1).any { it == own })
            throw RecordException(InvalidFrontMatter, "${record.file}: ${follows.file} is this record, or comes after it")
        return edit(record) { it.set("follows", id) }
    }

    // ---- Rename ----

    /** The renamed record, the files whose links were rewritten, and the files left as they were. */
    class Renamed(val record: RecordFile, val followed: List<String>, val left: List<String>)

    /**
     * Renames the record file, keeping its date prefix, and rewrites the links to it in recipes
     * and other records. Files whose links could not be rewritten are listed in [Renamed.left].
     */
    fun rename(record: RecordFile, name: String): Renamed {
        checkWritable(record)
        val old = record.file.substringAfterLast('/')
        // Keep the date already in the file name; without one, use the creation date.
        val date = DATE.find(old)?.value ?: "${(record.created ?: time()).toLocalDate()}-"
        val file = "$date${nfc(strip(name))}.md"
        if (name.isBlank() || !isName(file)) throw RecordException(InvalidName, file)
        /**
         * The same name moves nothing and rewrites no links.
         */
        if (file == old) return Renamed(record, emptyList(), emptyList())

        val location = folder.root.resolve(record.file)
        val destination = location.resolveSibling(file)
        // The file must still hold the bytes that were read before it is moved.
        FileWriting.checkUnchanged(location, record.bytes)
        FileWriting.rename(location, destination)
        /**
         * The directory prefix, such as "records/", is kept. The bytes are unchanged by the move.
         */
        val moved = RecordFile(record.file.dropLast(old.length) + file, record.bytes)

        val followed = mutableListOf<String>()
        val left = mutableListOf<String>()
        /**
         * This shadows the parameter. It is replaced when the moved record's own links are
         * rewritten in the loop below.
         */
        var record = moved

        // Runs one follow-up write: the file counts as followed when it succeeds, and as left when
        // it fails with a record or I/O error.
        fun attempt(
            followed: MutableList<String>, left: MutableList<String>, file: String, write: () -> Unit,
        ) {
            // Only record and I/O errors are caught; any other failure stops the rename part way.
            try {
                write()
                followed.add(file)
            } catch (e: RecordException) {
                left.add(file)
            } catch (e: IOException) {
                left.add(file)
            }
        }

        val recipes = RecipeWriter(folder, ids)
        for (figure in folder.figures()) {
            // Recipes without a string `record` value are skipped.
            val aim = figure.values["record"] as? String ?: continue
            val at = folder.root.resolve(figure.file).parent
            // A recipe is rewritten only when its record link names the old file (compared in
            // NFC) and resolves next to the record.
            if (nfc(aim.substringAfterLast('/')) == nfc(old)) {
                // A link that cannot resolve as a path counts as not pointing at the record.
                val target = runCatching { at.resolve(aim).normalize() }.getOrNull()
                if (target?.parent != location.normalize().parent) continue
                attempt(followed, left, figure.file) {
                    // Only the file name is replaced, and the directory part of the link is kept:
                    // "../records/old.md" becomes "../records/new.md", and "old.md" becomes
                    // "new.md".
                    recipes.edit(figure) {
                        set("record", to = aim.substringBeforeLast('/', "") + (if (aim.contains('/')) "/" else "") + file)
                    }
                }
            }
        }
        for (other in folder.records()) {
            val link = RecordLinks.follow(other, old, file)
            // A file with a left link may still have other links rewritten below.
            if (link.isLeft) left.add(other.file)
            val text = link.text ?: continue
            // A record that cannot be written is listed as left, and no write is tried.
            if (!other.isWritable) { left.add(other.file); continue }
            attempt(followed, left, other.file) {
                val url = folder.root.resolve(other.file)
                FileWriting.replace(url, other.bytes, text)
                if (other.file == moved.file) record = RecordFile(moved.file, text.toByteArray())
            }
        }
        /**
         * A file can be added twice, once by a left link and once by a failed write, so duplicates
         * are removed.
         */
        return Renamed(record, followed, left.distinct())
    }

    /** The current time, to the second. */
    private fun time(): OffsetDateTime = now().truncatedTo(ChronoUnit.SECONDS)

    /** The folder's info; a folder of a newer version is read-only. */
    private fun checkFolder(): FolderInfo {
        val info = folder.info
        if (info.isNewer) throw RecordException(ReadOnly, "the folder is of a newer version")
        return info
    }

    private fun checkWritable(record: RecordFile) {
        if (!record.isWritable) throw RecordException(ReadOnly, "${record.file}: ${record.format}")
        // The record's own format is checked before the folder version.
        checkFolder()
    }

    /** Refuses a record whose front matter value for [key] does not read. */
    private fun invalid(key: String, record: RecordFile): Nothing =
        throw RecordException(InvalidFrontMatter, "${record.file}: $key is ${pythonStr(record.front[key])}")

    /**
     * Applies [apply] to the record and writes it back over the bytes that were read. [entry]
     * builds a history entry from the edited record, which is created before the record is
     * replaced; [touch] sets `updated`. An edit that changes nothing and has no entry writes
     * nothing.
     */
    private fun edit(
        record: RecordFile,
        now: OffsetDateTime = time(),
        entry: ((RecordFile) -> Pair<Path, String>?)? = null,
        touch: Boolean = true,
        apply: (RecordEdit) -> Unit,
    ): RecordFile {
        checkWritable(record)
        val edit = RecordEdit(record, checkFolder().language)
        apply(edit)
        // With an entry, the write always happens even if the text is the same, so the history
        // event is never dropped.
        if (entry == null && edit.text() == record.text) return record  // nothing moved, so nothing is written.

        // `updated` is set only after the no-change check, so touching alone never counts as a
        // change.
        if (touch) edit.set("updated", Times.text(now))
        val written = RecordFile(record.file, edit.text().toByteArray())
        val url = folder.root.resolve(record.file)
        // The entry is built from the edited text, including `updated`, not from the record as it
        // was read.
        entry?.invoke(written)?.let { (entryUrl, entryText) ->
            // The history entry is created before the record is replaced.
            FileWriting.checkUnchanged(url, record.bytes)
            FileWriting.createNew(entryUrl, entryText)
        }
        FileWriting.replace(url, record.bytes, edit.text())
        return written
    }

    /**
     * Builds a history entry for [event], carrying [sections] from the record under the headings
     * they stand under. Fails when the entry would not read back.
     */
    private fun history(
        record: RecordFile,
        event: HistoryEvent,
        now: OffsetDateTime,
        facts: Map<String, Any?>,
        sections: List<SectionKey>,
    ): Pair<Path, String> {
        val id = record.id ?: invalid("id", record)
        val parsed = record.parsed!!
        // The carried sections, in the order of their headings in the record.
        val carried = parsed.known.filterKeys { SectionKey.of(it) in sections }.entries.sortedBy { it.value.headingLine }
        // Only the names of carried sections go into the entry.
        val renamed = parsed.renamed.filterKeys { key -> carried.any { it.key == key } }
        val front = buildMap {
            put("bradania", "history")
            put("version", 1L)
            put("record", id)
            put("event", event.id)
            put("at", Times.text(now))
            put("device", device)
            // Null facts are dropped, so a lock without `due` and a judgment without `next` leave
            // those keys out.
            facts.forEach { (key, value) -> if (value != null) put(key, value) }
            // Written only when non-empty.
            if (renamed.isNotEmpty()) put("sections", renamed)
        }
        val body = carried.joinToString("") { (_, block) ->
            val content = parsed.textOf(block)
            "\n## ${block.title}\n" + (if (content.isEmpty()) "" else "\n$content\n")
        }
        val text = frontMatter(front) + body
        // For example: ".bradania/history/<id>/<stamp>-<event>-<device>.md". The device shape is
        // checked at construction, so it is safe in a file name.
        val file = ".bradania/history/$id/${Times.stamp(now)}-${event.id}-$device.md"
        val problems = HistoryEntry(file, text.toByteArray()).problems
        // This throws IllegalStateException, so nothing has been written yet.
        if (problems.isNotEmpty()) error("the history entry would not read back: $problems")
        return folder.root.resolve(file) to text
    }

    /** YAML front matter: one block, one `key: value` line per entry in map order, LF, no comments. */
    private fun frontMatter(values: Map<String, Any?>): String =
        values.entries.joinToString("", prefix = "---\n", postfix = "---\n") { (key, value) ->
            "$key: " + YamlText.value(value) + "\n"
        }

    /** The title, which must be one line, stripped and in NFC. */
    private fun titleLine(title: String): String {
        // A carriage return counts as a line break too.
        require(title.none { it == '\n' || it == '\r' }) { "a title is one line" }
        return nfc(strip(title))
    }

    /**
     * The Markdown image line that links a result to its figure's preview. Brackets in the figure
     * name are escaped, and a path with a space or parenthesis is put in angle brackets.
     */
    private fun picture(figure: String): String {
        val path = "../figures/$figure/out/preview.png"
        val label = figure.replace("[", "\\[").replace("]", "\\]")
        // For example, figure "a b" gives "![a b](<../figures/a b/out/preview.png>)", and "x[1]"
        // gives "![x\[1\]](../figures/x[1]/out/preview.png)".
        val target = if (path.any { it in " ()" }) "<$path>" else path
        return "![$label]($target)"
    }

    companion object {
        /**
         * Only the first character excludes the dot, so names may contain dots but cannot start
         * with one.
         */
        private val NAME = Regex("[^/\\\\:*?\"<>|\\x00-\\x1f.][^/\\\\:*?\"<>|\\x00-\\x1f]*")
        const val MAX_NAME = 80

        /**
         * This is anchored at the start and includes the dash after the day.
         */
        private val DATE = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}-")

        /**
         * Whether [name] is a usable file name: no path separators, reserved or control
         * characters, no leading dot, and at most [MAX_NAME] code points.
         */
        fun isName(name: String): Boolean =
            NAME.matches(name) && name.codePointCount(0, name.length) <= MAX_NAME

        /** The shape of a UUIDv7 record id. */
        val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")
    }
}
