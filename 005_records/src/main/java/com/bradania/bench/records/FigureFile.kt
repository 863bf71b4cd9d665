package com.bradania.bench.records

/**
 * A figure file, decoded and checked, with everything problematic collected
 * into one list.
 */
class FigureFile(
    val file: String,
    internal val bytes: ByteArray,
) {
    /**
     * The second-to-last path segment, so "figures/growth/figure.yaml" gives "growth"; a path with
     * no slash gives "".
     */
    val name: String = file.split("/").let { it.getOrElse(it.size - 2) { "" } }

    val values: Map<String, Any?>
    val text: String?
    val recipe: Recipe?
    val problems: List<Problem>
    val isNewer: Boolean

    /**
     * Whether the fields were read, including a present but empty mapping;
     * false for an unreadable or newer file.
     */
    internal val isRead: Boolean

    init {
        val problems = ProblemList(file)
        var values: Map<String, Any?>? = null
        var decoded: String? = null
        try {
            decoded = bytes.decodeUtf8()
            values = CoreYaml.mapping(decoded).values
        } catch (error: NotReadableException) {
            problems.unreadable(error)
        }
        text = decoded
        val version = values?.get("version")
        isNewer = isNewer(version, VERSION)
        if (isNewer) {
            problems.newer(version, VERSION)
            // A newer file is treated as unread, so none of its fields are exposed or checked
            // against this version's schema.
            values = null
        }
        this.values = values.orEmpty()
        // Taken after a newer file's values are dropped; an empty mapping still counts as read.
        isRead = values != null

        val fields = values
        if (fields != null) {
            problems.schema(fields, JsonSchema.recipe)
            // A recipe is built only when nothing has been reported so far, so any schema error
            // withholds it.
            recipe = if (problems.all.isEmpty()) RecipeReader.recipe(fields) else null
            // Unknown keys and the test checks are reported after the recipe decision, so they
            // never withhold the recipe.
            problems.unknownKeys(fields, JsonSchema.recipe, PARTS)
            checkTest(problems, fields)
        } else {
            recipe = null
        }
        this.problems = problems.all
    }

    /** Whether this is the same file as [other], byte for byte. */
    fun isSame(other: FigureFile): Boolean = bytes.contentEquals(other.bytes)

    companion object {
        const val VERSION = 1

        private val PARTS =
            listOf("data", "summary", "test", "fit", "style", "legend", "export")

        fun read(file: String, bytes: ByteArray): FigureFile {
            // The copy means later writes to the caller's array cannot change what isSame
            // compares.
            return FigureFile(file, bytes.copyOf())
        }

        /**
         * Checks the schema does not express: post-hoc tests that are not
         * offered, pairs that repeat or compare a group with itself, and a
         * fixed fit whose top and bottom are the same.
         */
        private fun checkTest(problems: ProblemList, values: Map<String, Any?>) {
            val test = values["test"] as? Map<String, Any?> ?: mapOf()
            val postHoc = test["post_hoc"]
            // An absent, non-string or "none" post-hoc value skips both checks.
            if (postHoc is String && postHoc != PostHoc.None.id) {
                if (test["name"] == TestName.OneWayAnova.id && test["welch"] == true) {
                    problems.error(
                        "test.post_hoc $postHoc is not offered: " +
                            "comparisons_after_welch",
                    )
                }
                if (test["name"] == TestName.TwoWayAnova.id && test["interaction"] == false) {
                    problems.error(
                        "test.post_hoc $postHoc is not offered: " +
                            "comparisons_without_interaction",
                    )
                }
            }

            // Pairs are compared by their normalized names, in either order.
            val seen = mutableSetOf<Set<String>>()
            val pairs = test["pairs"] as? List<Any?> ?: listOf()
            for (pair in pairs) {
                val both = (pair as? List<Any?>)?.filterIsInstance<String>()
                // Only entries of exactly two strings are checked; anything else is skipped here.
                if (both == null || both.size != 2 || (pair as List<Any?>).size != 2) continue
                // A set of normalized names, so ["A","B"] and ["B","A"] give one key, and
                // ["A","A"] collapses to one name.
                val keys = both.map { DelimitedText.name(it) }.toSet()
                if (keys.size == 1) {
                    problems.error("test.pairs: ${both[0]} is compared with itself")
                } else if (keys in seen) {
                    problems.error("test.pairs: ${both[0]} and ${both[1]} are there twice")
                }
                seen.add(keys)
            }

            val fit = values["fit"] as? Map<String, Any?>
            val fixed = fit?.get("fixed") as? Map<String, Any?>
            val top = fixed?.get("top")
            if (top is Number && same(top, fixed?.get("bottom"))) {
                problems.error("fit.fixed: top and bottom are the same, a flat line")
            }
        }
    }
}
