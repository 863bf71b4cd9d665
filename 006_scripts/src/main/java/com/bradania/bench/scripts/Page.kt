package com.bradania.bench.scripts

import com.bradania.bench.figures.DrawnFigure
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.ScriptLanguage
import java.nio.file.Path

/** One figure page: the picture together with the one or more analyses that belong to it. */
internal class Page(folder: ResearchFolder, drawn: DrawnFigure, language: ScriptLanguage) {
    /** The page's name, its recipe's. */
    val name: String = drawn.name

    /** One plain line of English, or none. */
    val title: String? = drawn.recipe!!.title?.let(Syntax::plain)?.takeIf { it.isNotEmpty() }

    /** What the figure was made with. */
    val software: String = drawn.results!!.software

    /** The figure's own style. */
    val style: FigureStyle = drawn.style!!
    /**
     * Converts points to inches at 72 points per inch, so 504 pt becomes 7 in.
     */
    val widthIn: Double = drawn.figure!!.scene.widthPt / 72
    val heightIn: Double = drawn.figure!!.scene.heightPt / 72

    /** Whether this is a panel sheet. */
    val isPanels: Boolean = drawn.recipe!!.kind == FigureKind.Panels

    /** The analyses on the page: one for every figure, and one per panel on a panel sheet. */
    val stories: List<Story> = Story.Companion.all(folder, drawn, language)

    /** The sheet's picture grid: columns across, rows down; one column for every other figure. */
    val columns: Int = if (isPanels) Story.Companion.panelColumns(drawn.recipe!!) else 1
    /**
     * Rounds up, so 5 analyses in 2 columns take 3 rows.
     */
    val rows: Int = (stories.size + columns - 1) / columns
    val cellWidthIn: Double = widthIn / columns

    /** The inputs' file names and digests. */
    val dataFiles: List<Pair<String, String>> =
        stories.map { s -> s.results.data!!.let { it.file.replace('\\', '/').substringAfterLast('/') to it.sha256 } }
            .distinct()

    /** The name a script of [language] writes its PDF to. */
    fun output(language: String): String =
        "figure-from-$language.pdf"

    /** The path a script reads its data from, relative to that script's own [output] file. */
    fun pathOf(story: Story): String {
        val data = story.results.data!!
        val file = data.file
        val figures = Path.of("figures")
        // A relative data file is taken as lying under figures/<story name>.
        val local = figures.resolve(story.name).resolve(file).normalize()
        // Absolute paths are returned unchanged.
        if (Path.of(file).isAbsolute) return file
        // This is relative to figures/<page name>/out, so page "p" reading "data.csv" of story "a"
        // gets "../../a/data.csv". Joining with "/" gives forward slashes on every platform.
        val up = figures.resolve(name).resolve("out").normalize().relativize(local).joinToString("/")
        // A path that does not go up is prefixed with "./" so it reads as relative.
        return if (up.startsWith("../")) up else "./$up"
    }

    /** Whether [story]'s data is given by an absolute path. */
    fun isElsewhere(story: Story): Boolean = Path.of(story.results.data!!.file).isAbsolute

    companion object {
        /** The script's first lines. */
        const val FIRST_LINES = "# A figure and its statistics, as a script for LANGUAGE.\n# This file is UTF-8 text.\n#"
    }
}
