package com.bradania.bench.scripts

import com.bradania.bench.data.FigureData
import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.HalfMaximum

/** The R script that redraws the page's figures, step by step, from the data files they were read from. */
class RScript(private val page: Page) {

    private val r = RSyntax()

    /** A font for labels that Arial cannot draw, chosen by the script for the system it runs on; null when Arial has every character. */
    private fun font(): String? {
        val drawn = page.stories.joinToString("") { it.drawnTexts.joinToString("") }
        // Null only when every code point is one Arial draws, so the script then keeps its default
        // font.
        if (drawn.codePoints().allMatch { Syntax.isInArial(it) }) return null
        // Hiragana and Katakana come first, so labels that mix kana and Hangul get the Japanese
        // font. Any other missing character gets the Chinese one.
        val japanese = drawn.any { it.code in 0x3040..0x30FF }
        val hangul = drawn.any { it.code in 0xAC00..0xD7AF }
        val name = when {
            japanese -> "Yu Gothic"
            hangul -> "Malgun Gothic"
            else -> "Microsoft YaHei"
        }
        val about = "# A font that has every character of the labels (but no italics). If some are missing in the figure, name another one here."
        return "$about\n            font <- switch(Sys.info()[[\"sysname\"]], Darwin = \"Arial Unicode MS\", Windows = \"$name\", \"Noto Sans CJK JP\")"
    }

    /** The helper functions the script needs, in the order they were first asked for. */
    private val helpers = LinkedHashSet<String>()
    /**
     * Asking for the same helper again keeps its first position.
     */
    private fun need(helper: String) { helpers.add(helper) }

    private fun library(name: String) = "library($name)"

    /** “survival” is called library() like the others, but it comes with R itself. */
    private fun `package`(name: String) = if (name == "survival") "survival (it comes with R)" else name

    private fun note(name: String) = ", $name ${CheckedWith.rPackages.getValue(name)}"

    private inner class Figure(private val story: Story) {
        private val out = Code(r)
        private val recipe = story.recipe
        private val test = recipe.test
        private val reading = story.reading
        private val c = recipe.data!!.columns
        private val isWide = recipe.data!!.layout == DataLayout.Wide
        private val computed = story.computed
        private val error = Say.spread(recipe.summary.center, recipe.summary.error)
        private val isTwoWay = story.data is FigureData.TwoFactors
        private val isDose = recipe.kind == FigureKind.DoseResponse
        private val isLogDose = isDose && recipe.data!!.doseIsLog

        private val level = r.number(test.confidence)
        /** the same level as a percent, with its % escaped for sprintf. */
        private val percent = Say.percent(test.confidence).replace("%", "%%")
        private val alpha = "1 - $level"
        private val several = story.groups.isNotEmpty()
        private val which = if (several) "labels[i], " else ""
        private val said = if (several) "%s: " else ""
        private val half = if (recipe.fit.reportAs == HalfMaximum.Ic50) "ic50" else "ec50"
        private val halfName = half.uppercase()
        /** the line and the curve widths, from pt to px: pt * 96/72. */
        private val lineWidth = r.number(round2(story.linePt * 96 / 72))
        private val curveWidth = r.number(round2(story.curvePt * 96 / 72))
        private val markerCex = cex(story.markerPt)

        private val plotWidthIn = page.cellWidthIn - story.margins.left - story.margins.right
        /**
         * The page height is split evenly among the rows, and then the top and bottom margins are
         * taken off.
         */
        private val plotHeightIn = page.heightIn / page.rows - story.margins.top - story.margins.bottom
        /** the height of one text line on the page, in inches. */
        private val lineIn = page.style.textPt * 1.2 / 72
        /** the group index for several groups, 1 for a single dataset. */
        private val i = if (several) "i" else "1"
        private val symbolOf = if (several) pch("i", story.groups.size) else "21"
        /** where the notes are drawn: just outside the plot unless they sit on the right, in fractions of the plot. */
        private val noteInset = "xpd = NA, inset = c(${r.number(if (story.notesAt.endsWith("right")) 0.02 else -round2(lineIn * 0.3 / plotWidthIn))}, ${r.number(-round2(lineIn * 0.4 / plotHeightIn))})"

        /** a number converted to the number R counts in (read columns are text, whatever was written in them) */
        private fun number(expression: String): String {
            // Without decimal commas or true minus signs, the text converts directly.
            if (!reading.hasDecimalComma && !reading.hasTrueMinus) return "as.numeric($expression)"
            var e = expression
            if (reading.hasDecimalComma) e = "sub(\",\", \".\", $e, fixed = TRUE)"
            // sub replaces only the first match in each cell, here the leading U+2212.
            if (reading.hasTrueMinus) e = "sub(" + r.text("\u2212") + ", \"-\", $e, fixed = TRUE)"
            return "as.numeric($e)"
        }

        /** the column of the raw data frame, written as R refers to it. */
        private fun raw(column: String) = r.column("raw", DelimitedText.name(column))

        fun write(): String {
            // Panels get a plain comment, not a section.
            if (page.isPanels) out.add("# The data") else out.section("The data")
            read()
            prepare()
            out.blank()
            if (page.isPanels) out.add("# The numbers") else out.section("The numbers")
            numbers()
            story.refusals.forEach { out.blank().comment(Say.refused(it)) }
            out.blank()
            if (page.isPanels) out.add("# The drawing") else {
                out.section("The figure")
                out.add(device()).blank()
            }
            draw()
            // Drops the trailing newlines left by the last blank().
            return out.toString().trimEnd('\n')
        }

        private fun read() {
            val file = page.pathOf(story)
            if (page.isElsewhere(story)) out.add("# This file is outside the research folder: on another computer, write where it is there.")
            out.add("data_file <- ${r.text(file)}")
            // warns when the file is not the one the figure was read from
            val stamped = story.results.data!!.sha256
            out.add(
                """
                if (getRversion() >= "4.5.0" && tools::sha256sum(data_file) != "$stamped") {
                  warning("This is not the data file the figure was made from: the numbers can be others.")
                }
                """,
            )
            out.blank()
            val args = ArrayList<String>()
            if (reading.isWorkbook) {
                // The last cell is in the last column, on the heading row plus every row in the
                // file.
                val last = cellName(reading.columns.size, reading.headerRow + reading.rowsInFile)
                // With plain headings the range starts at the heading row, so read_excel takes its
                // names from there. Otherwise it starts one row below, and the names come from
                // col_names.
                val firstData = if (reading.hasPlainHeadings) reading.headerRow else reading.headerRow + 1
                args += "data_file"
                reading.sheet?.let { args += "sheet = ${r.text(it)}" }
                args += "range = \"A$firstData:$last\""
                if (!reading.hasPlainHeadings) args += "col_names = ${r.texts(reading.columns, 2)}"
                args += "col_types = \"text\""
                args += "na = ${r.texts(reading.missing)}"
                out.add("# Every cell as text, so that nothing is guessed; the numbers are made below.")
                out.add("raw <- as.data.frame(read_excel(" + args.joinToString(", ") + "))")
            } else {
                args += "data_file"
                // Comma is read.csv's default, so only a tab or a semicolon needs sep.
                if (reading.delimiter != ',') args += "sep = ${if (reading.delimiter == '\t') "\"\\t\"" else "\";\""}"
                if (reading.hasPlainHeadings) {
                    // With a heading line, skip stops at that line; without one, it skips
                    // everything above the first data row.
                    if (reading.linesAboveHeading > 0) args += "skip = ${reading.linesAboveHeading}"
                } else {
                    args += "header = FALSE"
                    if (reading.linesAboveRows > 0) args += "skip = ${reading.linesAboveRows}"
                    args += "col.names = ${r.texts(reading.columns, 2)}"
                }
                args += "colClasses = \"character\""
                // Keeps the headings exactly as written, so the names raw() builds still match
                // them.
                args += "check.names = FALSE"
                args += "na.strings = ${r.texts(reading.missing)}"
                // Only UTF-8 is marked with encoding. Any other encoding is converted on reading
                // with fileEncoding.
                reading.encoding?.let { args += if (it == "UTF-8") "encoding = \"UTF-8\"" else "fileEncoding = \"$it\"" }
                out.add("# Every cell as text, so that nothing is guessed; the numbers are made below.")
                var line = "raw <- read.csv(" + args.joinToString(", ") + ")"
                // a long call is wrapped, unless an argument already spans several lines
                if (line.length > 112 && args.none { '\n' in it }) line = "raw <- read.csv(" + wrapped(args, 16) + ")"
                out.add(line)
            }
            reading.filled.forEach {
                need("fill_down")
                out.add("${raw(it)} <- fill_down(${raw(it)})   # its merged cells stand for all their rows")
            }
            reading.respelled.forEach {
                out.add("${raw(it.column)}[${raw(it.column)} == ${r.text(it.from)}] <- ${r.text(it.to)}   # the same name, written in another way")
            }
            if (reading.excluded.isNotEmpty()) {
                out.blank().add("# Left out of the figure and of the test, and why:")
                reading.excluded.groupBy { it.reason }.forEach { (reason, cells) ->
                    cells.forEach {
                        out.comment("row ${it.row}, ${it.column}" + (if (it.text.isEmpty()) "" else " (${it.text})") + ": $reason", "  ")
                    }
                }
                // Cells are blanked before whole rows are dropped, because dropping rows first
                // would shift the positions these assignments use.
                reading.excluded.filterNot { it.wholeRow }.forEach {
                    out.add("raw[${it.position}, ${r.text(it.column)}] <- NA")
                }
                // A row excluded for several reasons is dropped once. A single row is written
                // bare, as raw[-5, ], and several as raw[-c(...), ].
                val entire = reading.excluded.filter { it.wholeRow }.map { it.position }.distinct()
                if (entire.isNotEmpty()) {
                    out.add("raw <- raw[-${if (entire.size == 1) entire[0].toString() else r.vector(entire.map { number -> number.toString() })}, ]")
                }
            }
            if (reading.where.isNotEmpty()) {
                out.blank().add("# The rows this figure is about (${story.results.data!!.rowsUsed} of ${story.results.data!!.rowsInFile})")
                // The continuation indent lines the conditions up under "raw <- raw[".
                out.add("raw <- raw[" + reading.where.joinToString(" &\n           ") { (column, value) -> "${raw(column)} == ${r.text(value)}" } + ", ]")
            }
            out.blank()
        }

    }
}
