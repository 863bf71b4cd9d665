/*
 * Parses the folder file's bytes as a UTF-8 YAML mapping, collects why it cannot be used, and
 * reads typed fields from that mapping on each access. An unreadable file leaves values empty,
 * while a newer file keeps its values but skips the schema check.
 */
package com.bradania.bench.records

import java.time.LocalDate

/** `.bradania/folder.yaml`, read and checked against its schema. */
class FolderInfo(
    internal val bytes: ByteArray,
) {
    val values: Map<String, Any?>

    /** What was wrong with the file: unreadable, newer, or off its schema. */
    val problems: List<Problem>

    val isNewer: Boolean

    init {
        val problems = ProblemList(".bradania/folder.yaml")
        val values: Map<String, Any?>? =
            try {
                CoreYaml.mapping(bytes.decodeUtf8()).values
            } catch (error: NotReadableException) {
                problems.unreadable(error)
                null
            }
        this.values = values.orEmpty()
        // For an unreadable file, the version lookup sees an empty map, so isNewer gets null.
        isNewer = isNewer(this.values["version"], VERSION)
        if (isNewer) {
            problems.newer(this.values["version"], VERSION)
        } else if (values != null) {
            problems.schema(this.values, JsonSchema.folder)
        }
        this.problems = problems.all
    }

    val id: String?
        get() = values["id"] as? String

    val title: String?
        get() = values["title"] as? String

    val created: LocalDate?
        get() = date(values["created"])

    /**
     * A missing or non-string language falls back to "en".
     */
    val language: String
        get() = values["language"] as? String ?: "en"

    companion object {
        const val VERSION = 1
    }
}
