package com.bradania.bench.figures

import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.ScriptLanguage

/** Writes the script for a drawn figure in a [ScriptLanguage] into the research folder. */
fun interface ScriptSource {

    /** Writes the script and returns it. */
    fun write(
        folder: ResearchFolder,
        drawn: DrawnFigure,
        language: ScriptLanguage,
    ): FigureScript
}
