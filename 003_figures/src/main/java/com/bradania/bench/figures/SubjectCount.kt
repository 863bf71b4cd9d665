package com.bradania.bench.figures

import kotlinx.serialization.Serializable

/** How many subjects were drawn, and how many of them are complete. */
@Serializable
data class SubjectCount(val drawn: Int, val complete: Int)
