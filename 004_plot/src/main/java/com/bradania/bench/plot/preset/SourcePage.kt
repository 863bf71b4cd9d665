/*
 * Serializable page record with title, url and fetched text; note may be omitted and then defaults
 * to null.
 */
package com.bradania.bench.plot.preset

import kotlinx.serialization.Serializable

@Serializable
data class SourcePage(
    val title: String,
    val url: String,
    val fetched: String,
    val note: String? = null,
)
