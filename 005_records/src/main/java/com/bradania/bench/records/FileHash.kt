package com.bradania.bench.records

/** A named file and the hash of its content. */
data class FileHash(
    val name: String,
    val file: String,
    val value: String,
)
