package com.bradania.bench.desktop.account

/** Family codes as typed and as sent, and the server's reasons about them. */
object FamilyCode {
    /** Twelve letters or digits, written in three groups of four. */
    private val CODE = Regex("[A-Z0-9]{12}")

    /** Reasons after which no offer is shown at all. */
    val SILENT_REASONS: Set<String> = setOf("already_owned")

    /** Reasons that are about the code itself, so a kept code is forgotten. */
    val CODE_REASONS: Set<String> = setOf("expired", "used", "same_edition", "invalid")

    enum class Rejection { SAME_EDITION, EXPIRED, USED, INVALID }

    /** The code in its sent form (`ABCD-EFGH-JKLM`), or null when [raw] is not a code. */
    fun canonical(raw: String): String? {
        val bare = raw.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        if (!CODE.matches(bare)) return null
        return bare.chunked(4).joinToString("-")
    }

    fun rejection(reason: String?): Rejection = when (reason) {
        "same_edition" -> Rejection.SAME_EDITION
        "expired" -> Rejection.EXPIRED
        "used" -> Rejection.USED
        else -> Rejection.INVALID
    }
}
