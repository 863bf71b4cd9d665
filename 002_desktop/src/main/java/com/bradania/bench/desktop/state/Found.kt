package com.bradania.bench.desktop.state

/** Search results: records and figures, each paired with the hit that matched it. */
data class Found(
    val records: List<Pair<RecordItem, Hit?>>,
    val figures: List<Pair<FigureItem, Hit?>>,
)
