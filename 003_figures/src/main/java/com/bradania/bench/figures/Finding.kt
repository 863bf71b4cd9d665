/*
 * Turns three kinds of reports about a figure into one serializable Finding: drawing warnings,
 * recipe problems and data problems. Each finding carries a level, a code, a message and the
 * figure's name, and may point to a recipe key, row or column, with a suggested value. The
 * companion's error and notice factories fix the level, and the three `of` overloads map each kind
 * of report onto them. Drawing warnings always become notices, and data problems always become
 * errors. Recipe problems are errors only when they stop the figure. Private helpers build message
 * parts and find which data.columns key names a column.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.DataProblem
import com.bradania.bench.data.NotANumber
import com.bradania.bench.plot.Warning
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Near
import com.bradania.bench.records.Problem
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.Severity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One finding about a figure: its level, code and message, and where in the
 * recipe or the data it points.
 */
@Serializable
data class Finding(
    val severity   : Level,
    val code       : String,
    val message    : String,
    val figure     : String,
    val key        : String?               = null,
    val row        : Int?                  = null,
    val column     : String?               = null,
    val suggestion : String?               = null,
    val values     : Map<String, String>   = emptyMap(),
) {
    companion object {
        /** Size warnings and the recipe key that sets the size; their limit becomes the suggestion. */
        private val SIZES = mapOf(
            "text_below_minimum"   to "style.font.size_pt",
            "text_above_maximum"   to "style.font.size_pt",
            "symbol_below_minimum" to "style.point_size_pt",
            "width_above_maximum"  to "style.width_mm",
            "width_below_minimum"  to "style.width_mm",
            "height_above_maximum" to "style.height_mm",
        )

        /** The recipe key for every warning code that has one. */
        private val PLACES = SIZES + mapOf(
            "font_substituted"         to "style.font.family",
            "font_not_in_journal_list" to "style.font.family",
            "points_overlap"           to "style.point_size_pt",
            "title_too_long"           to "style.axis.y.title",
            "too_few_for_violin"       to "style.shape",
        )

        /**
         * Builds an error finding. Notice below builds the same fields, differing only in level.
         */
        fun error(
            figure : String, code : String, message : String,
            key: String? = null, row: Int? = null, column: String? = null,
            suggestion: String? = null, values: Map<String, String> = emptyMap(),
        ) = Finding(Level.Error, code, message, figure, key, row, column, suggestion, values)

        fun notice(
            figure : String, code : String, message : String,
            key: String? = null, row: Int? = null, column: String? = null,
            suggestion: String? = null, values: Map<String, String> = emptyMap(),
        ) = Finding(Level.Notice, code, message, figure, key, row, column, suggestion, values)

        /** A warning of the drawing as a notice, with its code, its message and its recipe key. */
        internal fun of(figure: String, warning: Warning): Finding {
            val code   = warning.code
            val text   = warning.message
            // A code missing from PLACES leaves the key null, so the finding points nowhere in the
            // recipe.
            val place  = PLACES[warning.code]
            // The warning's "limit" value is used as the suggestion only for size codes, where the
            // limit is a valid setting for the key.
            val paid   = warning.values["limit"]
            return notice(
                figure, code, text, place,
                suggestion = if (warning.code in SIZES) paid else null,
                values     = warning.values,
            )
        }

        /**
         * A problem of the recipe: an error only when it stops the figure and is an
         * error itself, otherwise a notice.
         */
        fun of(figure: String, problem: Problem, stops: Boolean): Finding {
            // Both conditions are needed, so a non-stopping error or a stopping notice both give
            // Level.Notice.
            val severity = if (stops && problem.severity == Severity.Error) Level.Error else Level.Notice
            // The prefix keeps recipe codes apart from data and drawing codes, which have no
            // prefix.
            val code     = "recipe_" + problem.kind.id
            val text     = problem.wordsWithHint()
            // A path such as "style/font/size_pt" becomes the key "style.font.size_pt". An empty
            // path becomes a null key.
            val place    = problem.path.replace('/', '.').ifEmpty { null }
            return Finding(severity, code, text, figure, place)
        }

        /**
         * A problem of the data, with the recipe key to change and, where known names
         * are given, the nearest of them.
         */
        fun of(figure: String, recipe: Recipe, problem: DataProblem): Finding {
            val column  = problem.column
            val row     = problem.row
            // Row 4 and column dose give "row 4, column dose". With neither known, place is an
            // empty string.
            val place   = listOfNotNull(row?.let { "row $it" }, column?.let { "column $it" }).joinToString(", ")
            // This remedy is appended only to the NotANumber message, after its hint.
            val fix     = "add it to data.missing, take the value out with data.exclude {row: $row, column: ${quoted(column)}, reason: …}, or correct the file"
            // Each kind yields a message and the recipe key to change. A null key means the fix
            // lies in the data file rather than the recipe.
            val (text, key) = when (problem.kind) {
                DataProblem.Kind.NoColumn -> "the data have no column $column" to when {
                    // With a row, the missing column came with a row reference, so data.exclude is
                    // the key. Otherwise the specific data.columns key naming it is tried first.
                    // After that, data.where is used if the column is one of its keys, and finally
                    // data.columns.
                    row != null -> "data.exclude"
                    else        -> keyOf(recipe, column)
                        ?: if (column in (recipe.data?.where ?: emptyMap()))
                            "data.where" else "data.columns"
                }
                DataProblem.Kind.ColumnTwice ->
                    "the column $column has two parts in the figure, so its values would be in it twice" to "data.columns"
                DataProblem.Kind.NoRow ->
                    "data.exclude names row $row, which the data do not have" to "data.exclude"
                DataProblem.Kind.ExcludesNothing ->
                    "data.exclude names $place, which the figure does not use: the value that was meant is still in it" to "data.exclude"
                DataProblem.Kind.UnknownValue ->
                    "data.where asks for $column = ${problem.text}, which the column $column does not have" to "data.where"
                DataProblem.Kind.NoRowsLeft ->
                    "no row of the data has everything that data.where asks for" to "data.where"
                // Points at data.order when the unknown name is listed there, and at data.labels
                // otherwise.
                DataProblem.Kind.UnknownName ->
                    "data.order or data.labels names ${problem.text}, which is no group or condition of the data" to
                        if (problem.text in (recipe.data?.order ?: emptyList())) "data.order" else "data.labels"
                // A null number kind prints "text" and hint adds nothing.
                DataProblem.Kind.NotANumber ->
                    "$place: \"${problem.text}\" is no number (${problem.number?.id ?: "text"}${hint(problem.number)}); $fix" to null
                DataProblem.Kind.ValueWithoutPlace ->
                    "$place: the value belongs nowhere, the column ${problem.text} is empty there; fill it in, or take the row out with data.exclude and a reason" to null
                DataProblem.Kind.UnknownEvent ->
                    "$place: \"${problem.text}\" is neither an event nor a censored time; say which in data.event_values" to "data.event_values"
                DataProblem.Kind.SubjectTwice ->
                    "$place: the subject ${problem.text} has two values in one condition; correct the file, or take one out with data.exclude and a reason" to null
                DataProblem.Kind.NoValues ->
                    "nothing is left to draw" to null
            }
            // For UnknownName and UnknownValue the wrong word is the value in problem.text; for
            // other kinds it is the column. A null becomes "" so Near always gets a string.
            val wrong = (if (problem.kind == DataProblem.Kind.UnknownName ||
                problem.kind == DataProblem.Kind.UnknownValue) problem.text else column).orEmpty()
            // Without known names there is nothing to compare against, so no hint or suggestion is
            // made.
            val near = if (problem.known.isEmpty()) null
                       else Near.hint(wrong, problem.known)
            // The nearness hint is appended to the message after "; ", and the nearest name itself
            // becomes the suggestion. Values keep only the "text" and "looks_like" entries that
            // are neither null nor empty.
            return error(figure, problem.kind.id, text + (if (near != null) "; $near" else ""),
                key, row, column,
                suggestion = near?.let { Near.name(wrong, problem.known) },
                values     = listOf(
                    "text"       to problem.text,
                    "looks_like" to problem.number?.id,
                ).mapNotNull { (k, v) -> if (v.isNullOrEmpty()) null else k to v }.toMap())
        }

        /** The column as it is written in data.exclude: bare if it is one word, quoted otherwise. */
        private fun quoted(column: String?): String = when {
            // An unknown column leaves a placeholder for the user to fill in.
            column == null                                            -> "…"
            // "dose_mg" stays bare, while "dose (mg)" contains a space and parentheses, so it is
            // quoted.
            column.all { it.isLetterOrDigit() || it == '_' }          -> column
            else                                                      -> "\"$column\""
        }

        /** A remedy for the way a value is no number. */
        private fun hint(number: NotANumber?): String = when (number) {
            // Each known kind adds a remedy starting with "; ", so it reads on inside the
            // parentheses of the NotANumber message.
            NotANumber.OtherDecimalMark -> "; is data.decimal right?"
            NotANumber.BeyondLimit      -> "; leaving such values out shifts the mean"
            NotANumber.Thousands        -> "; take the separators out"
            NotANumber.Uncalculated     -> "; open the workbook in Excel and save it"
            else                        -> ""
        }

        /** The data.columns key that names the column, compared by DelimitedText names. */
        private fun keyOf(recipe: Recipe, column: String?): String? {
            // A recipe with no data.columns has no key to offer, so the caller falls back to
            // data.where or data.columns.
            val columns = recipe.data?.columns ?: return null
            // Both sides are passed through DelimitedText.name, so the match follows the same
            // naming rule used for the file's headers.
            val name = column?.let { DelimitedText.name(it) }
            // Keys are tried in this order and the first match wins. List-valued keys match when
            // any element matches. The series map is flattened to all its listed columns.
            return listOf(
                "group"      to columns.group,      "value"     to columns.value,
                "subject"    to columns.subject,    "groups"    to columns.groups,
                "condition"  to columns.condition,  "conditions" to columns.conditions,
                "x"          to columns.x,          "y"         to columns.y,
                "dose"       to columns.dose,       "response"  to columns.response,
                "time"       to columns.time,       "event"     to columns.event,
                "series"     to columns.series?.values?.flatten(),
            ).firstOrNull { (_, used) ->
                ((used as? List<*>) ?: listOf(used)).any { it is String && DelimitedText.name(it) == name }
            }?.let { "data.columns.${it.first}" }
        }
    }

    /** How much a finding weighs. */
    @Serializable
    enum class Level { @SerialName("error") Error, @SerialName("notice") Notice }
}
