package com.bradania.bench.workbench

import com.bradania.bench.records.FigureWidth

/**
 * One figure width of a journal, or the reason it has none.
 *
 * [mm] is null where no width is known, and [refusal] then says so.
 */
class JournalWidth(
    val width: FigureWidth,
    val mm: Double?,
    val refusal: Message?,
)
