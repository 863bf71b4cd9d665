package com.bradania.bench.workbench

import com.bradania.bench.records.FigureKind

/** A plot kind offered, the reason it is refused if it is, and what it says. */
class KindOffer(
    val kind: FigureKind,
    val refusal: Message?,
    val says: List<Message>,
)
