/*
 * Tests dayOf, which reads typed text as a date against a fixed today, 12 April 2026, so the year
 * rule answers alike on any run.
 */
package com.bradania.bench.desktop.ui

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DateBoxTest {
    private val today = LocalDate.of(2026, 4, 12)

    @Test
    fun `the date box reads a typed date`() {
        assertEquals(LocalDate.of(2026, 5, 3), dayOf("2026-5-3", today))
    }

    @Test
    fun `a date without a year is the next one on or after today`() {
        // 3.5 is 5 March, before 12 April, so it falls in 2027; 4/12 is today itself.
        assertEquals(LocalDate.of(2027, 3, 5), dayOf("3.5", today))
        assertEquals(today, dayOf("4/12", today))
        // Full-width digits and the Japanese marks read alike.
        assertEquals(LocalDate.of(2026, 12, 1), dayOf("１２月１日", today))
    }

    @Test
    fun `text that is no date reads as none`() {
        // February 30 does not exist, so it reads as none.
        assertNull(dayOf("2026.2.30", today))
        assertNull(dayOf("soon", today))
    }
}
