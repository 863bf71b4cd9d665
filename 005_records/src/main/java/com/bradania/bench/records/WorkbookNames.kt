package com.bradania.bench.records

/** Reads a name table out of a workbook. */
interface WorkbookNames {

    /**
     * words may be null and becomes the exception's message as given.
     */
    class Unreadable(val words: String?, cause: Throwable? = null) : Exception(words, cause)

    fun read(bytes: ByteArray, sheet: String?, headerRow: Int): NameTable
}
