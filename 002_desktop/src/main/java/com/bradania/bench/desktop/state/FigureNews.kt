package com.bradania.bench.desktop.state

import com.bradania.bench.workbench.ExportRight
import com.bradania.bench.workbench.Message

/**
 * What one `figure` run handed back.
 */
sealed interface FigureNews {
    /** The run was turned away, and why. */
    data class Refused(val why: Message) : FigureNews
    /** The run is done, with further messages. */
    data class Also(val what: List<Message>) : FigureNews
    /** The run linked a record, with its title. */
    data class Linked(val record: String, val title: String) : FigureNews
    /** The run exported, and here are the files it wrote, and what else it said. */
    data class Exported(
        val files: List<String>,
        val right: ExportRight,
        val notes: List<Message>,
    ) : FigureNews
    /** The run needed a higher tier. */
    data object NeedsPro : FigureNews
    /** The run asked the user something first. */
    data class AsksFirst(val why: Message) : FigureNews
}
