package com.bradania.bench.scripts

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns

/**
 * An R script for a [Recipe] and the [Computed] figure data.
 */
class RScript(private val r: RSyntax, private val code: Code) {
    private companion object

    /** Writes the R lines that set up the data and the colors of one figure. */
    private inner class Figure(
        private val story: Story,
        private val out: Code,
        private val recipe: Recipe,
        private val reading: Reading,
        private val c: RecipeColumns,
        private val isWide: Boolean,
        private val computed: Computed,
        private val isDose: Boolean,
        private val isLogDose: Boolean,
        private val i: String,
    ) {

        /**
         * Joins [arguments] with commas, starting a new line ([indent] spaces before it) right
         * before the one that would make the line longer than 112. The result ends without a line
         * break — it goes behind whatever has been typed already.
         */
        private fun wrapped(arguments: List<String>, indent: Int): String {
            val lines = mutableListOf(StringBuilder())
            for ((i, argument) in arguments.withIndex()) {
                // Every argument but the last carries its comma, so a break always falls right
                // after a comma.
                val piece = argument + if (i < arguments.lastIndex) "," else ""
                // A break never comes before the first argument of a line, so an argument longer
                // than the limit still gets a line of its own. The 2 leaves room for the space and
                // one more character.
                if (lines.last().isNotEmpty() && indent + lines.last().length + piece.length + 2 > 112) {
                    lines += StringBuilder(" ".repeat(indent))
                }
                // A new continuation line holds only its indent, so no extra space goes after it.
                // The first argument gets no leading space either.
                if (lines.last().isNotBlank()) lines.last().append(' ')
                lines.last().append(piece)
            }
            return lines.joinToString("\n")
        }

        /** A vector of texts assigned to [variable], with [about] as its comment. */
        private fun names(variable: String, items: List<String>, about: String) {
            val line = "$variable <- ${r.texts(items)}"
            out.add(
                when {
                    '\n' in line -> "# $about\n$line"
                    else -> line.padEnd(60) + "# $about"
                }
            )
        }

        private fun groupNames(
            column: String?,
            plural: String = "groups",
            variable: String = "groups",
            labels: String = "labels",
            items: List<Category> = story.groups,
        ) {
            names(variable, items.map { if (column == null) it.name else reading.spelling(column, it.name) },
                "the $plural in the data, in the order of the figure")
            names(labels, items.map { Syntax.plain(it.markup) }, "and in the figure")
        }

        /** The colors of the figure, as a vector. */
        private fun colors(all: List<Color> = story.colors): Code =
            out.add("colors <- ${r.texts(all.map { it.hex })}")

        /**
         * Colors for the lines: the same ones darkened to be seen on white, or just `colors`
         * when darkening changes none of them.
         */
        private fun lineColors() {
            val lines = story.colors.map { it.onWhite().hex }
            val darker = story.colors.map { it.hex }
            out.add(
                when (lines) {
                    // When onWhite changes no color, the two lists are equal and line_colors
                    // reuses colors.
                    darker -> "line_colors <- colors"
                    else -> "line_colors <- ${r.texts(lines)}".padEnd(60) + "# a little darker, to be seen on white"
                }
            )
        }

        /** The names, the colors and the `data` frame for the kind of figure. */
        private fun prepare() {
            when (val d = story.data) {
                is FigureData.Columns -> {
                    // In a wide file the group names are the column names themselves, so no
                    // spelling is looked up.
                    groupNames(if (isWide) null else c.group)
                    colors()
                    out.blank()
                    // Subject ids are written only when the figure is colored by subject.
                    val subject = c.subject?.takeIf { recipe.style.colorBy == ColorBy.Subject }
                    if (isWide) wideValues("group", "groups", subject)
                    else {
                        out.add("data <- data.frame(" +
                            "group = factor(${raw(c.group!!)}, levels = groups), " +
                            "value = ${number(raw(c.value!!))}" +
                            (subject?.let { ", subject = ${raw(it)}" } ?: "") + ")")
                        out.add("data <- data[!is.na(data\$value), ]")
                    }
                }
                is FigureData.Paired -> {
                    groupNames(if (isWide) null else c.condition, plural = "conditions")
                    colors()
                    out.blank()
                    if (isWide) {
                        out.add("# A row for each subject, a column for each condition")
                        out.add("pairs <- as.matrix(data.frame(lapply(raw[groups], function(column) ${number("column")})))")
                        if (recipe.style.colorBy == ColorBy.Subject) {
                            out.add("rownames(pairs) <- ${c.subject?.let { raw(it) } ?: "seq_len(nrow(pairs))"}")
                        }
                        // Subjects with no value in any condition are dropped. drop = FALSE keeps
                        // a single remaining row as a matrix.
                        out.add("pairs <- pairs[rowSums(!is.na(pairs)) > 0, , drop = FALSE]")
                    } else {
                        out.add("long <- data.frame(subject = ${raw(c.subject!!)}, " +
                            "condition = factor(${raw(c.condition!!)}, levels = groups),\n" +
                            "                   value = ${number(raw(c.value!!))})")
                        out.add("long <- long[!is.na(long\$value), ]")
                        out.add("# A row for each subject, a column for each condition")
                        // Repeated values of one subject in one condition are averaged, and
                        // missing combinations become NA. Subjects keep the order in which they
                        // first appear.
                        out.add("pairs <- tapply(long\$value, list(factor(long\$subject, levels = unique(long\$subject)), long\$condition), mean)")
                    }
                    // c(pairs) reads the matrix column by column, so each condition's values form
                    // one block of nrow(pairs); rep(groups, each = nrow(pairs)) lines up with
                    // that. With 3 subjects and 2 conditions this gives A, A, A, B, B, B.
                    out.add("data <- data.frame(group = factor(rep(groups, each = nrow(pairs)), levels = groups), value = c(pairs))")
                    // NA cells from missing pairs are removed only after stacking, so the group
                    // blocks stay aligned.
                    out.add("data <- data[!is.na(data\$value), ]")
                }
                is FigureData.TwoFactors -> {
                    groupNames(if (isWide) null else c.group)
                    groupNames(c.condition, plural = "conditions", variable = "conditions",
                        labels = "condition_labels", items = story.conditions)
                    colors()
                    out.blank()
                    if (isWide) wideSeries("condition = factor(${raw(c.condition!!)}, levels = conditions)", "value")
                    else out.add("data <- data.frame(group = factor(${raw(c.group!!)}, levels = groups),\n" +
                        "                   condition = factor(${raw(c.condition!!)}, levels = conditions),\n" +
                        "                   value = ${number(raw(c.value!!))})")
                    out.add("data <- data[!is.na(data\$value), ]")
                    out.add("data\$cell <- interaction(data\$group, data\$condition)   # the groups of the first condition, then those of the second, ...")
                    // Same order as interaction(): the groups vary fastest. With 2 groups and 3
                    // conditions this gives "g1, c1", "g2, c1", "g1, c2", and so on, six labels.
                    out.add("cell_labels <- paste(rep(labels, length(conditions)), rep(condition_labels, each = length(groups)), sep = \", \")")
                }
                is FigureData.Curves -> curves()
                is FigureData.Survival -> survivalData(d)
            }
        }

        /** A wide file: one value column per group, stacked into `data`. */
        private fun wideValues(name: String, groups: String, subject: String?) {
            val values = number("unlist(raw[$groups])")
            // The whole subject column repeats once for each group column, in step with the
            // stacked values.
            val ids = subject?.let { ",\n                   subject = rep(${raw(it)}, length($groups))" } ?: ""
            // unlist stacks the group columns one after another, so each name is repeated
            // nrow(raw) times to match.
            out.add("data <- data.frame($name = factor(rep($groups, each = nrow(raw)), levels = $groups),\n" +
                "                   value = $values$ids)")
            out.add("data <- data[!is.na(data\$value), ]")
        }

        /** A wide file with the replicates of each group in several columns: they are stacked into `data`. */
        private fun wideSeries(place: String, value: String) {
            // There must be a series entry for every group name, or this throws.
            val series = c.series!!
            val groups = story.groups
            // The list follows story.groups, so replicates[[i]] belongs to groups[i] in the R
            // code.
            out.add("replicates <- list(${groups.joinToString(", ") { group ->
                r.texts(series[group.name]!!.map { DelimitedText.name(it) })
            }})   # the columns of each group")
            out.add(
                """
                data <- do.call(rbind, lapply(seq_along(groups), function(i) {
                  do.call(rbind, lapply(replicates[[i]], function(column) {
                    data.frame(group = factor(groups[i], levels = groups), $place, $value = ${number("raw[[column]]")})
                  }))
                }))
                """
            )
        }

        /** A figure with curves: the x and y values, by group when there are groups, and the log doses. */
        private fun curves() {
            val dose = if (isDose) c.dose!! else c.x!!
            val yColumns = if (isDose) c.response else c.y
            // Without groups there are no group names to write.
            if (story.groups.isNotEmpty()) groupNames(if (isWide) null else c.group)
            colors()
            lineColors()
            out.blank()
            val x = number(raw(dose))
            when {
                isWide && c.series != null -> wideSeries("x = $x", "y")
                isWide -> {
                    val columns = yColumns!!.map { DelimitedText.name(it) }
                    out.add("replicates <- ${r.texts(columns)}")
                    out.add("data <- data.frame(" +
                        "x = rep($x, length(replicates)), y = ${number("unlist(raw[replicates])")})")
                }
                else -> {
                    val group =
                        c.group?.let { "group = factor(${raw(it)}, levels = groups), " }.orEmpty()
                    out.add("data <- data.frame($group" +
                        "x = $x, y = ${number(raw(yColumns!!.single()))})")
                }
            }
            out.add("data <- data[!is.na(data\$x) & !is.na(data\$y), ]")
            when {
                // Checked before isDose so that doses already given as logarithms are not logged
                // again.
                isLogDose -> out.add("data\$log_dose <- data\$x".padEnd(60) +
                    "# the file has the doses as logarithms already")
                // In R, log10(0) is -Inf. The comment is added only when a zero dose occurs.
                isDose -> out.add("data\$log_dose <- log10(data\$x)".padEnd(60) + when {
                    story.hasZeroPlace -> "# -Inf for a dose of zero"
                    computed.cells.any { it.x == 0.0 } -> "# -Inf for a dose of zero"
                    else -> ""
                })
            }
        }
    }
}
