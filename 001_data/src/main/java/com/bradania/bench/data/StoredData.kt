package com.bradania.bench.data

/**
 * A stored data file, with its SHA-256 and whether it was newly stored.
 */
data class StoredData(
    val file: String,
    val sha256: String,
    val isNew: Boolean,
) {
    /** The file's path relative to a figure, two levels up. */
    val fromFigure get() = "../../$file"
}
