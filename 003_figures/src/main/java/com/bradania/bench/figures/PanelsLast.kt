package com.bradania.bench.figures

import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind

/** Panel figures last. */
internal fun panelsLast(
    a: FigureFile,
    b: FigureFile,
): Int =
    compareValues(
        a.values["kind"] == FigureKind.Panels.id,
        b.values["kind"] == FigureKind.Panels.id,
    )
