package com.bradania.bench.desktop.ui

import com.bradania.bench.desktop.state.FigureNews
import com.bradania.bench.desktop.state.Study

/** Opens the record a linked news item points at. */
suspend fun openLinkedRecord(study: Study, news: FigureNews) {
    // Throws ClassCastException unless news is Linked, so only pass Linked items.
    study.openRecord((news as FigureNews.Linked).record)
}
