package com.bradania.bench.records

import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val RFC3339: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx")
private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")

/** RFC 3339 timestamps and compact UTC stamps. */
object Times {

    // Keeps the time's own offset, written as +00:00 rather than Z; fractions of a second are
    // dropped.
    fun text(time: OffsetDateTime): String = RFC3339.format(time)

    /** A compact, sortable stamp; always in UTC. */
    fun stamp(time: OffsetDateTime): String = STAMP.format(time.withOffsetSameInstant(ZoneOffset.UTC))
}
