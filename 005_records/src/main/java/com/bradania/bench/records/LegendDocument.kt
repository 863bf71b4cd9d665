package com.bradania.bench.records

/** One legend file: its bytes and, when valid, the decoded text and its marked region. */
class LegendDocument(val file: String,
                     internal val bytes: ByteArray?) {
    /** The decoded text: empty when the file is missing, `null` when the bytes are not valid UTF-8. */
    val text: String? =
        if (bytes == null) "" else try {
            // Bytes that are not valid UTF-8 give null text and so no region. A missing file gives
            // empty text instead.
            bytes.decodeUtf8()
        } catch (_: NotReadableException) {
            null
        }

    val region: LegendRegion? = text?.let { LegendRegion.find(it) }

    val exists: Boolean get() = bytes != null

    /**
     * Two missing files count as the same; otherwise the byte contents must match.
     */
    fun isSame(other: LegendDocument): Boolean =
        if (bytes != null && other.bytes != null) bytes.contentEquals(other.bytes)
        else bytes == null && other.bytes == null

    /** The document's own text before the marked region, without surrounding line breaks. */
    val ownBefore: String get() = region?.before.orEmpty().trim('\n', '\r')

    /** The document's own text after the marked region (or all of it when there is none), without surrounding line breaks. */
    val own: String get() = (region?.after ?: text.orEmpty()).trim('\n', '\r')
}
