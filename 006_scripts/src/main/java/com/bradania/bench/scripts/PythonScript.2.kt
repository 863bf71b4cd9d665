package com.bradania.bench.scripts

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.RecipeColumns

class PythonScript(
    encoding: String?,

    private val py: PythonSyntax = PythonSyntax(),
    private val code: Code = Code(encoding),
) {
    private companion object {
        /**
         * Rounds half up to three decimals, for example 2.34567 becomes 2.346 and -0.0005 becomes
         * 0.0.
         */
        fun round3(v: Double) = Math.round(v * 1000) / 1000.0
        fun round2(v: Double) = Math.round(v * 100) / 100.0
    }

    // The script of one figure, written into `out`.
    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val reading: Reading,
        private val c: RecipeColumns,
        private val isWide: Boolean,
        private val bySubject: Boolean,
        private val i: String,
        private val hasDrawnLabels: Boolean,
    ) {
        /// One Python call, set out over several lines when it runs past 112 characters and no
        /// argument spans lines itself: the arguments are then packed onto lines of their own.
        private fun call(function: String, arguments: List<String>): String {
            val oneLine = "$function(${arguments.joinToString(", ")})"
            if (oneLine.length <= 112 || arguments.any { '\n' in it }) return oneLine
            val lines = mutableListOf(StringBuilder())
            for (argument in arguments) {
                // The 6 covers the four-space indent, the space before the argument and its comma,
                // so a packed line stays within 112. An argument longer than that still gets a
                // line of its own.
                if (lines.last().isNotEmpty() && lines.last().length + argument.length + 6 > 112)
                    lines += StringBuilder()
                if (lines.last().isNotEmpty()) lines.last().append(' ')
                lines.last().append(argument).append(',')
            }
            // Every argument keeps its comma, the last one too, which Python accepts inside a
            // call.
            return "$function(\n${lines.joinToString("\n") { "    $it" }}\n)"
        }

        /// A list of texts assigned to `variable`, with `about` as its comment: at the end of
        /// the line, or above it when the list runs over several lines.
        private fun names(variable: String, texts: List<String>, about: String) {
            val line = "$variable = ${py.texts(texts)}"
            // Padding to 58 lines up the end-of-line comments one below another.
            out.add(if ('\n' in line) "# $about\n$line" else line.padEnd(58) + "  # $about")
        }

        /// The groups of the figure, by the name the data gives them and as the figure names
        /// them.
        private fun groupNames(column: String?, plural: String = "groups", variable: String = "groups",
                               labels: String = "labels", items: List<Category> = story.groups) {
            // In the wide layout the group names are the column names themselves, so they need no
            // spelling from a column.
            names(variable, items.map { it.name.let { n -> if (column == null) n else reading.spelling(column, n) } }, "the $plural in the data, in the order of the figure")
            names(labels, items.map { Syntax.plain(it.markup) }, "and in the figure")
            // The identity check limits drawn_labels to the figure's groups, never to the
            // conditions passed in.
            if (items === story.groups && hasDrawnLabels) {
                out.add("drawn_labels = ${py.vector(items.map { py.label(it.markup) })}".padEnd(58) +
                        "  # the same for matplotlib, with their italics and lines")
                if (items.any { '\n' in it.markup })
                    out.add("flat_labels = [label.replace(\"\\n\", \" \") for label in drawn_labels]")
            }
        }

        private fun colors(all: List<Color> = story.colors) =
            out.add("colors = ${py.texts(all.map { it.hex })}")

        /// The lines are drawn a little darker so that they can be seen on the white of the
        /// figure; when nothing is darker, the colours stand for both.
        private fun lineColors() {
            val dark = story.colors.map { it.onWhite().hex }
            // Equal hex lists mean onWhite darkened nothing, so no second list is written.
            if (dark == story.colors.map { it.hex }) out.add("line_colors = colors")
            else out.add("line_colors = ${py.texts(dark)}".padEnd(58) + "  # a little darker, to be seen on white")
        }

        /// The names, colours and data lines of the figure, ending in `values`, one array per
        /// group (or per cell); curves and survival data are written by their own parts.
        private fun prepare() {
            when (val d = story.data) {
                is FigureData.Columns -> {
                    groupNames(if (isWide) null else c.group)
                    colors()
                    out.blank()
                    if (isWide) {
                        // Each group drops its own blanks, so the arrays can differ in length.
                        out.add("values = [${number("raw[group].dropna()")}.to_numpy() for group in groups]")
                        if (bySubject) out.add("who = [raw.loc[raw[group].notna(), ${py.text(DelimitedText.name(c.subject!!))}].to_list() for group in groups]".padEnd(60) + "  # whose they are")
                    } else {
                        // Only a missing value drops a row; a missing group or subject keeps it.
                        out.add(call("data = pd.DataFrame", listOf("{\"group\": ${raw(c.group!!)}, \"value\": ${number(raw(c.value!!))}${if (bySubject) ", \"subject\": ${raw(c.subject!!)}" else ""}}")) +
                                ".dropna(subset=[\"value\"])")
                        out.add("values = [data.loc[data[\"group\"] == group, \"value\"].to_numpy() for group in groups]")
                        if (bySubject) out.add("who = [data.loc[data[\"group\"] == group, \"subject\"].to_list() for group in groups]".padEnd(60) + "  # whose they are")
                    }
                }
                is FigureData.Paired -> {
                    groupNames(if (isWide) null else c.condition, "conditions")
                    colors()
                    out.blank()
                    out.add("# A row for each subject, a column for each condition")
                    if (isWide) {
                        // A subject is kept while it has a value for at least one condition.
                        out.add("pairs = pd.DataFrame({group: ${number("raw[group]")} for group in groups}).dropna(how=\"all\")")
                        if (bySubject) out.add("subjects = ${c.subject?.let { "raw.loc[pairs.index, ${py.text(DelimitedText.name(it))}].to_list()" } ?: "[str(row + 1) for row in pairs.index]"}")
                    } else {
                        out.add("long = pd.DataFrame({\"subject\": ${raw(c.subject!!)}, \"condition\": ${raw(c.condition!!)}, \"value\": ${number(raw(c.value!!))}}).dropna()")
                        // pivot sorts its rows and columns, so .loc puts the subjects back in
                        // their first-seen order and the conditions in the order of the figure. A
                        // subject measured twice in one condition makes pivot fail.
                        out.add("pairs = long.pivot(index=\"subject\", columns=\"condition\", values=\"value\").loc[long[\"subject\"].unique(), groups]")
                        if (bySubject) out.add("subjects = pairs.index.to_list()")
                    }
                    // Blanks are dropped per condition, so a subject missing one condition
                    // shortens only that array.
                    out.add("values = [pairs[group].dropna().to_numpy() for group in groups]")
                }
                is FigureData.TwoFactors -> {
                    groupNames(if (isWide) null else c.group)
                    groupNames(c.condition, "conditions", "conditions", "condition_labels", story.conditions)
                    colors()
                    out.blank()
                    if (isWide) {
                        wideSeries("\"condition\": ${raw(c.condition!!)}", "value")
                    } else {
                        out.add("data = pd.DataFrame({\"group\": ${raw(c.group!!)}, \"condition\": ${raw(c.condition!!)}, \"value\": ${number(raw(c.value!!))}}).dropna()")
                    }
                    out.add("# The groups of the first condition, then those of the second, ...")
                    // Condition is the outer loop: with 3 groups, values[3] is the first group
                    // under the second condition. cell_labels follows the same order.
                    out.add("values = [data.loc[(data[\"group\"] == group) & (data[\"condition\"] == condition), \"value\"].to_numpy()\n          for condition in conditions for group in groups]")
                    out.add("cell_labels = [f\"{label}, {condition}\" for condition in condition_labels for label in labels]")
                }
                is FigureData.Curves -> curves()
                is FigureData.Survival -> survivalData(d)
            }
        }

        /// The replicate columns of each group are stacked into one long frame, with `place`
        /// as an extra column beside the values.
        private fun wideSeries(place: String, value: String) {
            val series = c.series!!
            // first throws when a group has no matching entry in the series.
            val columns = story.groups.map { g -> py.texts(series.entries.first { DelimitedText.name(it.key) == g.name }.value.map { DelimitedText.name(it) }) }
            out.add("# The columns of each group")
            // Adds 2 per group for the separator; under 92 the list fits on one line after
            // "replicates = [".
            val row = columns.sumOf { it.length + 2 }
            out.add("replicates = [${if (row < 92) columns.joinToString(", ")
                                    else "\n" + columns.joinToString("") { "    $it,\n" }}]")
            out.add("data = pd.concat([pd.DataFrame({\"group\": group, $place, \"$value\": ${number("raw[column]")}})\n" +
                    "                  for group, columns in zip(groups, replicates) for column in columns]).dropna()")
        }

    }
}
