package com.bradania.bench.desktop.services

/**
 * Decides whether telemetry may start by comparing a digest of the App ID, never
 * the App ID itself, with known digests.
 *
 * A digest hashes deterministically: a different App ID yields a different digest,
 * the same App ID always yields the same one.
 */
object TelemetryDeckAppIdGuard {
    /** Digest of the verified App ID. */
    const val EXPECTED_DIGEST: String = "24ac2ce39bf0f81c8176e47c067dd968ed3a3423286b6231765c870f9e240e5a"

    /** Digests of known App IDs of other products: telemetry stays off for them. */
    val OTHER_DIGESTS: List<String> =
        listOf(
            "582a21398308b5658062a2781678142e94a618ce2cacc9845d2f30f34587638e",
            "61f941e3d4c0bde98de7d5540b773b9391f92c491bd921e1708a725c1502c980",
            "38eef6b5973ee4e5b51d999f694fe86e25eaa9f79d722b6c440e4533d1dc49f2",
            "2f77b65b610c80f11a690d107abf48046b6a0b4b921a41d6404b9b1c024f4ce4",
            "9d20f20ba18444331d0ac0135d92a3232d8f95911e70c2ea44c417ae7e162866",
            "eaccd402851c3eea17191d168b2d607fb574559e76d5ad340c5a1aeb7378ce7b",
        )

    /** Drops whitespace and upper-cases, so equal App IDs always produce the same digest. */
    fun normalize(appId: String): String = appId.filterNot { it.isWhitespace() }.uppercase()

    /**
     * Normalizes before hashing, so " ab c" and "ABC" yield the same digest.
     */
    fun digest(appId: String): String = sha256(normalize(appId))

    enum class Verdict {
        /** No valid App ID present. */
        MISSING,

        /** The verified product. */
        EXPECTED,

        /** A different, known product key: configuration fault, telemetry off. */
        OTHER_PRODUCT,

        /** A key without a known digest: off in release. */
        UNKNOWN,
    }

    fun verdict(
        appId: String?,
        expected: String = EXPECTED_DIGEST,
    ): Verdict {
        // Normalizes before validating, so validAppId sees the same form that gets hashed. A null
        // id, or one validAppId rejects, gives MISSING without hashing.
        val id = ObservabilityConfig.validAppId(appId?.let { normalize(it) }) ?: return Verdict.MISSING
        return verdictOfDigest(digest(id), expected)
    }

    fun verdictOfDigest(
        digest: String,
        expected: String = EXPECTED_DIGEST,
    ): Verdict =
        when (digest) {
            // The expected digest is matched first, so a digest that also appears in OTHER_DIGESTS
            // counts as EXPECTED. Passing another expected digest changes only this comparison.
            expected -> Verdict.EXPECTED
            in OTHER_DIGESTS -> Verdict.OTHER_PRODUCT
            else -> Verdict.UNKNOWN
        }

    /** A key without a known digest never starts telemetry in a release build. */
    fun mayStart(
        verdict: Verdict,
        isRelease: Boolean,
    ): Boolean =
        when (verdict) {
            Verdict.EXPECTED -> true
            Verdict.MISSING, Verdict.OTHER_PRODUCT -> false
            // An unknown key may start telemetry only outside release builds.
            Verdict.UNKNOWN -> !isRelease
        }
}
