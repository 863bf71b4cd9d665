package com.bradania.bench.workbench

import java.nio.file.Path

/** Where an import came from: the bytes of a file, or pasted text. */
class ImportSource private constructor(
    /** What it is called. */
    val name: String,
    /** Where it came from, when it is a file on disk. */
    val path: Path?,
    internal val bytes: ByteArray?,
    internal val pasted: String?,
) {
    /** True when the source is pasted text rather than a file. */
    val isPasted: Boolean get() = pasted != null

    /**
     * The constructor is private, so these are the only ways to build a source; each sets exactly
     * one of bytes or pasted.
     */
    companion object {
        /**
         * A file source is never pasted; path stays null unless given.
         */
        fun file(name: String, bytes: ByteArray, path: Path? = null): ImportSource =
            ImportSource(name, path, bytes, null)

        /** Pasted text is always named as a CSV file. */
        fun pasted(text: String, name: String): ImportSource =
            ImportSource(if (name.lowercase().endsWith(".csv")) name else "$name.csv", null, null, text)
    }
}
