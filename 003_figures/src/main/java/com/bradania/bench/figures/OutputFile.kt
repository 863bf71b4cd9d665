package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/** An output file and whether it changed. */
@Serializable
data class OutputFile(val file: String, val changed: Boolean)
