package com.bradania.bench.workbench

import com.bradania.bench.data.Cell
import com.bradania.bench.data.FigureData
import com.bradania.bench.data.Guess
import com.bradania.bench.data.NumberReading
import com.bradania.bench.data.Numbers
import com.bradania.bench.data.Resolution
import com.bradania.bench.data.StoredData
import com.bradania.bench.data.Suggestion
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.EventValues
import com.bradania.bench.records.Exclusion
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.TextEncoding

/**
 * How an opened file reads under the current import choices: the chosen
 * [shape], the column [uses], the unclear values and the resulting data.
 */
class ImportReading(
    val choices: ImportChoices,
    internal val opened: Opened,
    val shape: TableShape?,
    val shapes: List<ShapeOffer>,
    val uses: Map<String, ColumnUse>,
    internal val raw: RawProblems,
    internal val resolution: Resolution?,
    val notes: List<Message>,
    val blockers: List<Message>,
) {
    val encoding: Guess<TextEncoding>? get() = opened.detection.encoding
    val delimiter: Guess<Delimiter>? get() = opened.detection.delimiter
    val decimal: Guess<DecimalMark> get() = opened.detection.decimal
    val headerRow: Guess<Int> get() = opened.headerRow
    val sheet: Guess<String>? get() = opened.detection.sheet

    /** Detection and header choice all confirmed -- end of the settings step. */
    val isSure: Boolean
        get() = opened.detection.copy(headerRow = opened.headerRow).isSure

    /** Every column with its use and the roles it may take under the chosen shape. */
    val columns: List<ColumnView> = opened.table.columns.map { name ->
        val parts = shape?.let { Parts.of(it.kind, it.layout).all } ?: emptyList()
        // Without a shape the only role offered is Unused. Each offer carries the reason the
        // column would refuse that role, if any.
        ColumnView(
            name,
            isUnnamed = name in opened.table.unnamed,
            use = uses[name] ?: ColumnUse.unused,
            roles = (parts + ColumnRole.Unused).map { Offer(it, opened.refusal(name, it, shape?.kind)) },
        )
    }

    /**
     * Missing words are compared by their DelimitedText name, the same form cell.name is checked
     * against.
     */
    private val missingWords: Set<String> = choices.missing.map(DelimitedText::name).toSet()

    val rowCount: Int get() = opened.table.rows.size

    /** Rows [from] (at least 1) on, at most [count] of them. */
    fun rows(from: Int, count: Int): List<RowView> =
        (maxOf(1, from)..minOf(rowCount, from + count - 1)).map { row ->
            val whole = CellPlace(row, null) in choices.leftOut
            val hidden = row in opened.table.hiddenRows
            RowView(row, hidden, opened.table.columns.map { cell(row, it, whole) })
        }

    private fun cell(row: Int, column: String, isRowOut: Boolean): CellView {
        val cell = opened.table.cell(row, column)
        val use = uses[column] ?: ColumnUse.unused
        val state = when {
            // The order of these branches sets precedence: an unused column hides everything else,
            // and leaving a cell out outranks missing, unclear and number.
            use.role == ColumnRole.Unused -> CellState.Unused
            // A left-out row is one whole "out" state.
            isRowOut -> CellState.LeftOut
            // A single left-out cell counts only when it has a non-blank reason, while a left-out
            // row needs no reason.
            choices.leftOut[CellPlace(row, column)]?.reason?.isNotBlank() == true -> CellState.LeftOut
            // An uncalculated cell is never shown as missing, even when its name is empty or
            // matches a missing word.
            cell != Cell.Uncalculated && (
                cell.name in RecipeData.MISSING || cell.name.isEmpty() || cell.name in missingWords
                ) -> CellState.Missing
            CellPlace(row, column) in raw.cells -> CellState.Unclear
            Numbers.read(cell, opened.settings.decimal) is NumberReading.Value -> CellState.Number
            else -> CellState.Name
        }
        return CellView(shown(cell), state)
    }

    /** All unclear values. */
    val unclearCount: Int get() = raw.problems.size
    /**
     * Lists at most MOST_LISTED values, while unclearCount counts all of them.
     */
    val unclear: List<UnclearValue> get() = unclear(choices)

    /** The first unclear values, as seen under these choices. */
    internal fun unclear(choices: ImportChoices): List<UnclearValue> =
        raw.problems.take(MOST_LISTED).map { raw.view(it, choices) }

    val events: List<EventWord> get() = raw.events

    val firstRows: List<RowView> get() = rows(1, MOST_LISTED)

    /** Each group of the resolved data with how many values it holds. */
    val groups: List<Pair<String, Int>>
        get() = when (val data = resolution?.data) {
            // Nothing is listed until the data resolves.
            null -> emptyList()
            is FigureData.Columns -> data.groups.map { it.category.name to it.values.size }
            is FigureData.Paired -> data.conditions.mapIndexed { i, c -> c.name to data.subjects.count { it.values[i] != null } }
            is FigureData.Curves -> data.series.map { (it.category?.name ?: "") to it.y.size }
            is FigureData.Survival -> data.groups.map { (it.category?.name ?: "") to it.subjects.size }
            is FigureData.TwoFactors -> data.groups.mapIndexed { i, g -> g.name to data.cells[i].sumOf { it.size } }
        }

    internal fun recipeValues(stored: StoredData, record: String?): Map<String, Any> {
        // Throws when no shape is chosen, so this is only called once a shape is set.
        val suggestion = suggestion()!!
        // A blank title is passed as no title.
        return suggestion.newRecipe(
            stored,
            opened.settings,
            choices.title?.ifBlank { null },
            record,
            choices.nIs,
            missing(choices),
            exclusions(choices, opened),
        )
    }

    /**
     * Null when no shape is chosen.
     */
    private fun suggestion(): Suggestion? = shape?.let { suggestion(it, uses, raw.events, opened) }

    companion object {
        const val MOST_LISTED = 200

        /** Text cells show their text, all others their name. */
        internal fun shown(cell: Cell): String = if (cell is Cell.Text) cell.text else cell.name

        /** Missing-value words beyond the ones every recipe knows already. */
        internal fun missing(choices: ImportChoices): List<String> =
            choices.missing.filter { DelimitedText.name(it) !in RecipeData.MISSING }

        /** Left-out cells with a reason whose text still matches the table, by row and column. */
        internal fun exclusions(choices: ImportChoices, opened: Opened): List<Exclusion> =
            choices.leftOut
                .filter { (place, left) -> left.reason.isNotBlank() && opened.textAt(place) == left.text }
                .map { (place, left) -> Exclusion(place.row, place.column, left.reason.trim()) }
                .sortedWith(compareBy<Exclusion>({ it.row }, { it.column ?: "" }))

        internal fun suggestion(
            shape: TableShape,
            uses: Map<String, ColumnUse>,
            events: List<EventWord>,
            opened: Opened,
        ): Suggestion {
            val kind = shape.kind
            val layout = shape.layout
            val columns = Uses.columns(uses, shape.kind, opened.table.columns)
            val doseIsLog = shape.doseIsLog
            // Words with an undecided isEvent are dropped here, which makes the isEvent!! reads
            // below succeed.
            val known = events.filter { it.isEvent != null }
            // Event words are only passed on when at least one of them isn't a format.
            val values = known.takeIf { words -> words.any { !it.isFormats } }?.let { words ->
                EventValues(
                    words.filter { it.isEvent!! }.map { it.text },
                    words.filter { !it.isEvent!! }.map { it.text },
                )
            }
            return Suggestion(kind, layout, columns, doseIsLog, values, shape.view)
        }
    }
}
