package com.bradania.bench.workbench

import java.time.OffsetDateTime

/**
 * Supplies the current time together with the system zone's offset.
 */
internal object OffsetNow : () -> OffsetDateTime {
    /**
     * Each call reads the system zone again, so the offset follows daylight-saving changes.
     */
    override fun invoke(): OffsetDateTime = OffsetDateTime.now()
}
