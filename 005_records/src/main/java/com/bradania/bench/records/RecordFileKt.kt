@file:JvmName("RecordFileKt")

package com.bradania.bench.records

import java.time.DateTimeException
import java.time.LocalDate
import java.time.OffsetDateTime

/** The date-time a text value names; null where it is no text or names none. */
internal fun time(value: Any?): OffsetDateTime? =
    try {
        (value as? String)?.let { OffsetDateTime.parse(it) }
    } catch (e: DateTimeException) {
        // A text without an offset, or one that fails to parse, gives null instead of throwing.
        null
    }

/** The date a text value names; null where it is no text or names none. */
internal fun date(value: Any?): LocalDate? =
    try {
        (value as? String)?.let { LocalDate.parse(it) }
    } catch (e: DateTimeException) {
        null
    }
