/*
 * Reads one history entry file from raw bytes in the constructor: decodes UTF-8, parses front
 * matter, sets newer versions aside, then validates the rest. Validation covers the schema,
 * agreement between the path and the front matter, and the prediction hash. Every issue found goes
 * into a ProblemList and is exposed as problems. The typed properties all read from the front map.
 */
package com.bradania.bench.records

import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * One history entry file, `<record id>/<UTC yyyymmddThhmmssZ>-<event>-<device>.md`, whose
 * front matter is validated against the history schema (version 1).
 */
class HistoryEntry internal constructor(file: String, bytes: ByteArray) {
    companion object {
        const val KIND = "history"
        const val VERSION = 1

        /** `<UTC yyyymmddThhmmssZ>-<event>-<device>.md`. */
        private val FILE_NAME = Regex("""([0-9]{8}T[0-9]{6}Z)-([a-z_]+)-([0-9a-f]{8})\.md""")
    }

    val file: String
    val text: String?
    val problems: List<Problem>
    /**
     * This is null when the file is unreadable or from a newer version. Then front is empty, so
     * every front-matter property returns null.
     */
    internal val parsed: FrontMatterText?
    internal val front: Map<String, Any?>

    /** Newer than this version: do not act on it. */
    val isNewer: Boolean

    val record: String? get() = front["record"] as? String
    val event: HistoryEvent? get() = HistoryEvent.of(front["event"])
    val at: OffsetDateTime? get() = time(front["at"])
    val device: String? get() = front["device"] as? String

    val due: LocalDate? get() = date(front["due"])
    val predictionSha256: String? get() = front["prediction_sha256"] as? String
    val figure: String? get() = front["figure"] as? String
    val judgment: Judgment? get() = Judgment.of(front["judgment"])
    val next: NextStep? get() = NextStep.of(front["next"])
    /**
     * Each known block becomes a RecordSection holding its key, title and text. The result is
     * empty when nothing was parsed.
     */
    val sections: List<RecordSection>
        get() = parsed?.let { p ->
            p.known.map { (id, block) ->
                RecordSection(SectionKey.of(id), block.title, p.textOf(block))
            }
        } ?: emptyList()

    init {
        this.file = file
        val found = ProblemList(file)
        var decoded: String? = null
        var content: FrontMatterText? = null
        // A NotReadableException from decoding or parsing is recorded as a problem instead of
        // being thrown. Decoding can succeed before parsing fails, which leaves text set while
        // content stays null.
        try {
            decoded = bytes.decodeUtf8()
            content = FrontMatterText(decoded)
        } catch (e: NotReadableException) {
            found.unreadable(e)
        }
        // A newer version is not parsed further, so it is never validated against this schema.
        isNewer = isNewer(content?.values?.get("version"), VERSION)

        text = decoded
        parsed = if (isNewer) {
            found.newer(content?.values?.get("version"), VERSION)
            null
        } else {
            content
        }
        front = parsed?.values ?: emptyMap()

        // Checks run only on a readable, non-newer file.
        parsed?.let { p -> check(found, p) }
        problems = found.all
    }

    private fun check(found: ProblemList, parsed: FrontMatterText) {
        found.schema(front, JsonSchema.history)
        // The file name is <UTC ts>-<event>-<device>.md, matching the front matter.
        val parts = file.split("/").takeLast(2)
        // For example, "r1/<stamp>-judged-0123abcd.md" gives record id "r1". A path without a
        // slash gives an empty record id.
        val (recordId, fileName) = if (parts.size == 2) parts[0] to parts[1] else "" to parts[0]
        if (recordId != pythonStr(front["record"])) {
            found.error("the folder name is not the record id")
        }
        // Groups 2 and 3 must equal the event and device. A name that does not match at all fails
        // too.
        val stamps = FILE_NAME.matchEntire(fileName)?.groupValues
        if (stamps == null ||
            stamps[2] != front["event"] || stamps[3] != front["device"]
        ) {
            found.error(
                "file name is not <UTC yyyymmddThhmmssZ>-<event>-<device>.md matching the front matter",
            )
        }
        // The stored hash must match the one the snapshot gives.
        if (event == HistoryEvent.PredictionLocked &&
            front["prediction_sha256"] != parsed.predictionSha256
        ) {
            // Only for prediction_locked events is the stored hash compared with the snapshot's.
            found.error(
                "prediction_sha256 is ${pythonStr(front["prediction_sha256"])}, " +
                    "the snapshot gives ${parsed.predictionSha256}",
            )
        }
    }
}
