package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/** Which data file fed a figure, the hash of the recipe that produced it, and its content
 *  hash. [changed] flags whether the file has changed. [rowsUsed] is how many rows left the
 *  file for this figure, out of [rowsInFile] rows in the file. */
@Serializable
data class DataUsed(
    val file: String,
    val recipeSha256: String,
    val sha256: String,
    val changed: Boolean,
    val rowsUsed: Int,
    val rowsInFile: Int,
)
