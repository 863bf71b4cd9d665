/*
 * A record section's heading and text, with an optional SectionKey.
 */
package com.bradania.bench.records

data class RecordSection(
    val key: SectionKey?,
    val heading: String,
    val text: String,
)
