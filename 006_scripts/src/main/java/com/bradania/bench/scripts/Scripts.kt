package com.bradania.bench.scripts

import com.bradania.bench.figures.DrawnFigure
import com.bradania.bench.figures.FigureScript
import com.bradania.bench.figures.ScriptSource
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.ScriptLanguage

/** The scripts that redraw a figure: an R or a Python script, read from the figure's data file, or the reason there is none. */
object Scripts : ScriptSource {
    override fun write(folder: ResearchFolder, drawn: DrawnFigure, language: ScriptLanguage): FigureScript =
        try {
            val page = Page(folder, drawn, language)
            FigureScript.Written(
                when (language) {
                    ScriptLanguage.R -> RScript(page).write()
                    ScriptLanguage.Python -> PythonScript(page).write()
                },
            )
        } catch (e: NoScript) {
            FigureScript.Refused(e.reason.id, e.detail)
        }
}
