package com.bradania.bench.records

import java.time.DateTimeException
import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * A record file as read from disk.
 *
 * Reading never throws: a file that cannot be read still keeps its bytes and is
 * [Format.Unreadable]. Only [Format.Current] and [Format.Version1] are writable;
 * a version 1 record is read as version 2.
 */
class RecordFile(
    /** The file's path. */
    val file: String,
    /** The bytes as read. */
    internal val bytes: ByteArray,
) {
    /** The format the file holds. Only the first two are writable. */
    enum class Format { Current, Version1, Newer, Unreadable }

    /** The file's text; null if it could not be read as text (such a file is
     *  [Format.Unreadable]). */
    val text: String?

    /**
     * The front matter and body sections of the file, read once. Null where the
     * file could not be read or holds a newer version.
     */
    internal val parsed: FrontMatterText?

    /**
     * The front-matter keys, read as version 2: the keys of a version 1 file are
     * converted, while [parsed] stays the reading of what is on disk. Empty where
     * the file is unreadable or newer.
     */
    val front: Map<String, Any?>

    /** The id as the front matter carries it, read even where the file is
     *  [Format.Newer]. */
    internal val anyId: String?

    /** The id, unless a schema problem concerns it. */
    val id: String?

    val title: String?
    val created: OffsetDateTime?
    val updated: OffsetDateTime?
    /** Authors, each as the front matter carries it. */
    val authors: List<Author>
    /** A draft, which a person confirms first. */
    val isDraft: Boolean
    val follows: String?
    /** When the prediction was locked, if it is. */
    val predictionLocked: OffsetDateTime?
    val due: LocalDate?
    val judgment: Judgment?
    val judged: OffsetDateTime?
    val next: NextStep?
    val figures: List<String>

    /** The body sections as the file carries them, in order.
     *  Empty where [parsed] is null. */
    val sections: List<RecordSection>

    /** The problems found, warnings as well as errors. */
    val problems: List<Problem>

    /** The file's format; see [isWritable]. */
    val format: Format

    val isWritable: Boolean get() = format == Format.Current || format == Format.Version1

    /** The first section a key names, in the file's order. */
    fun section(key: SectionKey): RecordSection? = sections.firstOrNull { it.key == key }

    /** The prediction_sha256 the front matter carries, if it is text. */
    val lockedSha256: String?

    init {
        // Problems gather here in the order found; the list is read once, at the end of the
        // checks, into problems.
        val found = ProblemList(file)

        var text: String? = null
        var parsed: FrontMatterText? = null
        try {
            // If decoding succeeds but the front matter fails, text keeps its value while parsed
            // stays null, so an Unreadable file can still have text.
            text = bytes.decodeUtf8()
            parsed = FrontMatterText(text)
        } catch (e: NotReadableException) {
            found.unreadable(e)
        }
        this.text = text
        // Read before the version is judged, so a Newer file still yields its id.
        anyId = parsed?.values?.get("id") as? String
        val version = parsed?.values?.get("version")
        // The kind the file declares.
        val kind = parsed?.values?.get("bradania")

        when {
            parsed == null -> {
                // Not readable as a record: no front matter to judge.
                format = Format.Unreadable
                front = emptyMap()
                this.parsed = null
            }
            // A newer file keeps no front matter or sections, since this code cannot know its
            // keys.
            isNewer(version, VERSION) -> {
                found.newer(version, VERSION)
                format = Format.Newer
                front = emptyMap()
                this.parsed = null
            }
            else -> {
                // A version 1 record is read as version 2.
                val ofVersion1 = same(version, 1L)
                // Version 1 keys are converted first, so the schema and every later check see the
                // version 2 form.
                front = if (ofVersion1) fromVersion1(parsed.values, found) else parsed.values
                found.schema(front, JsonSchema.record)
                // Taken before the file-name, marks, draft and sha256 checks, so errors from those
                // never change the format.
                val frontIsValid = found.all.none { it.severity == Severity.Error }
                // A version 1 record is writable only while its front matter has no error.
                format =
                    when {
                        // The kind is checked as it is on disk: the converted front always carries
                        // the record kind, so it cannot be used here.
                        ofVersion1 && (kind == null || kind == KIND) ->
                            if (frontIsValid) Format.Version1 else Format.Unreadable
                        // A current record stays writable even with schema errors; only a version
                        // 1 record needs a valid front matter.
                        kind == KIND && same(version, 2L) -> Format.Current
                        else -> Format.Unreadable
                    }
                // Kept even when the kind or version makes the file Unreadable, so its sections
                // are still listed.
                this.parsed = parsed
                found.unknownKeys(front, JsonSchema.record)
                // With no '/' the whole path is the name. The pattern only counts digits and must
                // match the whole name, so it does not check for a real date.
                val filename = file.substringAfterLast('/')
                if (!filename.matches(FILE_NAME))
                    found.error("file name is not YYYY-MM-DD-<name>.md")
                // A heading the tool does not know is kept as the writer's own
                // text: a warning, not an error.
                for (block in parsed.unknown)
                    found.warn("heading is no known section (kept as the writer's own): ## ${block.title}")
                // The marks around figures in each section.
                for (block in parsed.scan.blocks)
                    GroundMarks.check(block.title, parsed.linesOf(block), found)
                // A draft is neither locked nor judged before a person confirms it.
                if (front["draft"] == true) {
                    for (section in listOf("prediction_locked", "judgment"))
                        if (pythonTrue(front[section])) found.error("a draft has $section: a person confirms the draft first")
                }
                if (front["judgment"] in listOf(Judgment.AsPredicted.id, Judgment.NotAsPredicted.id) &&
                    !parsed.hasPrediction
                ) found.warn("judgment is ${front["judgment"]}, but there is no prediction")
                if (pythonTrue(front["prediction_locked"])) {
                    // A well-formed sha256 that deviates from the text's is a
                    // warning; a malformed one is an error, as is a locked empty
                    // prediction.
                    val sha = front["prediction_sha256"]
                    // A null sha256 against a null text digest counts as equal, and it then falls
                    // to the empty-prediction check.
                    if (sha != parsed.predictionSha256) {
                        val problem = "prediction_sha256 is ${pythonStr(sha)}, the text gives ${parsed.predictionSha256}"
                        // A well-formed digest that deviates means the text changed after the
                        // lock. A non-text or malformed value is an error.
                        if (sha is String && SHA256.matches(sha)) found.warn(problem) else found.error(problem)
                    } else if (!parsed.hasPrediction) found.error("an empty prediction is locked")
                }
            }
        }

        // Must be set before the fields below, since valid() reads problems.
        problems = found.all

        id = valid("id") as? String
        title = valid("title") as? String
        created = time(valid("created"))
        updated = time(valid("updated"))
        @Suppress("UNCHECKED_CAST")
        authors =
            (valid("authors") as? List<Any?> ?: emptyList<Any?>()).map { entry ->
                if (entry is Map<*, *>)
                    Author(
                        name = entry["name"] as String,
                        kind = Author.Kind.entries.firstOrNull { it.id == entry["kind"] },
                    )
                else Author(entry as String)
            }
        // Read from front directly, so a schema problem on draft does not clear it.
        isDraft = front["draft"] == true
        follows = valid("follows") as? String
        predictionLocked = time(valid("prediction_locked"))
        due = date(valid("due"))
        judgment = Judgment.of(front["judgment"])
        judged = time(valid("judged"))
        next = NextStep.of(front["next"])
        @Suppress("UNCHECKED_CAST")
        figures = (valid("figures") as? List<Any?> ?: emptyList<Any?>()).map { it as String }
        sections =
            this.parsed?.let { p ->
                val keys = p.known.entries.associate { (id, block) -> block to SectionKey.of(id) }
                p.scan.blocks.map { block ->
                    RecordSection(key = keys[block], heading = block.title, text = p.textOf(block))
                }
            } ?: emptyList()
        lockedSha256 = front["prediction_sha256"] as? String
    }

    /** sha256 of the prediction section's text; null where [parsed] is null. */
    val predictionSha256: String? get() = parsed?.predictionSha256

    /** Whether the prediction section has text; false where [parsed] is null. */
    val hasPrediction: Boolean get() = parsed?.hasPrediction ?: false

    /** Whether the front matter's prediction_locked is true in Python's sense. */
    val isPredictionLocked: Boolean get() = pythonTrue(front["prediction_locked"])

    /** Locked, but the sha256 the file carries deviates from the text's. */
    val isPredictionEditedAfterLock: Boolean get() = isPredictionLocked && lockedSha256 != predictionSha256

    /** The front-matter value of key, or null where a schema problem concerns it. */
    private fun valid(key: String): Any? =
        front[key]
            .takeIf { problems.none { it.kind == Problem.Kind.Schema && it.path.substringBefore('/') == key } }

    companion object {
        /** The kind and version of a current record. */
        const val KIND = "record"
        const val VERSION = 2

        /** Reads a record file; the bytes are copied. */
        fun read(file: String, bytes: ByteArray): RecordFile = RecordFile(file, bytes.copyOf())

        /**
         * A version 1 front matter read as version 2: its status becomes a judgment
         * (and a next step), stamped with the time of its last update or else its
         * creation. A status outside version 1's is an error.
         */
        private fun fromVersion1(fm: Map<String, Any?>, found: ProblemList): Map<String, Any?> {
            found.warn("a version 1 record, read as version 2 (record-v2.md §3)")
            val status = fm["status"]
            // A missing status counts as trying. A status that is not text finds no entry and is
            // an error.
            val judged = V1_STATUS[status ?: "trying"]
            if (judged == null)
                found.error("status ${pythonStr(status)} is none of version 1's (trying, worked, stopped)")
            return buildMap<String, Any?> {
                put("bradania", KIND)
                // Put after the kind, so a kind the file carries overrides it. The version is put
                // after, so it always becomes 2.
                putAll(fm - "status")
                put("version", 2L)
                if (!judged.isNullOrEmpty()) {
                    putAll(judged)
                    // For example, status stopped with an updated value gives judgment undecided,
                    // next stop, and judged equal to that updated value. With neither stamp, no
                    // judged key is put.
                    val stamp = if (fm.containsKey("updated")) "updated" else "created"
                    if (fm.containsKey(stamp)) put("judged", fm[stamp])
                }
            }
        }

        /** One lowercase hex sha256 digest. */
        private val SHA256 = Regex("[0-9a-f]{64}")

        /** The record file name: YYYY-MM-DD-<name>.md. */
        private val FILE_NAME = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}-.+\\.md", RegexOption.DOT_MATCHES_ALL)

        /** Version 1 statuses and the version 2 keys they stand for. */
        private val V1_STATUS: Map<String, Map<String, String>> = mapOf(
            "trying" to emptyMap(),
            "worked" to mapOf("judgment" to Judgment.AsPredicted.id),
            "stopped" to mapOf("judgment" to Judgment.Undecided.id, "next" to NextStep.Stop.id),
        )
    }
}

/** The date-time a text value names; null where it is no text or names none. */
internal fun time(value: Any?): OffsetDateTime? =
    try {
        (value as? String)?.let { OffsetDateTime.parse(it) }
    } catch (e: DateTimeException) {
        // A text without an offset, or one that fails to parse, gives null instead of throwing.
        null
    }

/** The date a text value names; null where it is no text or names none. */
internal fun date(value: Any?): LocalDate? =
    try {
        (value as? String)?.let { LocalDate.parse(it) }
    } catch (e: DateTimeException) {
        null
    }
