package com.bradania.bench.desktop.state

import com.bradania.bench.workbench.ImportSession

/** What the workbench shows: a record, a figure at work, or the forms around them. */
sealed interface Page {
    data object Nothing : Page
    data class Record(val desk: RecordDesk) : Page
    /**
     * A figure page opens in the Figure view unless another is given.
     */
    data class Figure(val work: FigureWork, val view: FigureView = FigureView.Figure) : Page

    /** Making a new figure; [record] may be null. */
    data class NewFigure(val record: String?) : Page
    /**
     * Like NewFigure, record may be null.
     */
    data class Import(val session: ImportSession, val record: String?) : Page
}
