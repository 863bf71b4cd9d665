/*
 * Turns a table and a recipe's data settings into the figure data that one chart kind needs, along
 * with the problems found and the cells left out. The first resolve reads the bytes into a table
 * and hands it to the second, which builds a Reader. Building the Reader already applies the
 * recipe's row filters, so filter problems exist before any figure method runs. resolve then calls
 * at most one figure method, chosen by kind. Each figure method checks the columns it uses, walks
 * the kept rows, and adds problems and left-out cells to the Reader's shared lists. A single
 * problem of any kind means no figure is returned.
 */
package com.bradania.bench.data

import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeData

/** Resolves a table into the data a figure is drawn from. */
object Resolver {

    /**
     * A recipe whose data is null fails here with an IllegalArgumentException before the bytes are
     * read.
     */
    fun resolve(recipe: Recipe, bytes: ByteArray): Resolution {
        val data = requireNotNull(recipe.data) { "a figure of panels has no data of its own" }
        return resolve(recipe.kind, data, DataFiles.read(data.file, bytes, ReadSettings.of(data)))
    }

    /**
     * Filter problems stop the work before any figure method runs, so they never come with column
     * problems from check. The last two numbers given to Resolution are the count of rows the
     * filters kept and the count of data rows in the table.
     */
    fun resolve(kind: FigureKind, data: RecipeData, table: Table): Resolution {
        val reader = Reader(data, table, kind)
        val figure =
            if (reader.problems.isNotEmpty()) {
                null
            } else {
                when (kind) {
                    // Column scatter and box-violin share one reading, and so do XY and
                    // dose-response; the last two differ only in the columns read and in point.
                    FigureKind.ColumnScatter, FigureKind.BoxViolin -> reader.columns()
                    FigureKind.Paired -> reader.paired()
                    FigureKind.Xy, FigureKind.DoseResponse -> reader.curves()
                    FigureKind.Survival -> reader.survival()
                    FigureKind.Grouped -> reader.grouped()
                    // Panels are refused here too, so the when covers every kind even for a caller
                    // that passes a table directly.
                    FigureKind.Panels ->
                        throw IllegalArgumentException("a figure of panels has no data of its own")
                }
            }
        // A figure with no values left has nothing to draw.
        if (
            reader.problems.isEmpty() &&
                figure != null &&
                figure.values.isEmpty()
        ) {
            // Added only when no other problem exists, so it is never reported next to another
            // cause.
            reader.problem(DataProblem.Kind.NoValues)
        }
        return Resolution(
            if (reader.problems.isEmpty()) figure else null,
            reader.problems,
            reader.rows.size,
            table.rows.size,
        )
    }

    /**
     * Reads one table against one recipe, collecting the problems it finds and the values it leaves out.
     */
    private class Reader(
        private val data: RecipeData,
        private val table: Table,
        private val kind: FigureKind,
    ) {
        /**
         * Must stay declared before rows, whose initializer runs filtered and already adds
         * problems here. finish and resolve give no figure as soon as this list holds anything.
         */
        val problems = mutableListOf<DataProblem>()
        /**
         * Cells that were read and deliberately not drawn, each with its reason; the same list is
         * handed to whichever figure is built.
         */
        private val leftOut = mutableListOf<LeftOut>()

        /**
         * The largest number of decimal places among the drawn values and the survival times,
         * raised by measured and survivalSubject.
         */
        private var decimals = 0

        /** Cell names that count as missing. */
        private val missing = data.missing.map(DelimitedText::name).toSet() + ""

        /**
         * Wide layout spreads a figure's values over several columns; long layout keeps them in
         * one value column, with other columns naming where each value belongs.
         */
        private val isWide = data.layout == DataLayout.Wide
        private val c = data.columns
        /**
         * Set by check before any cell is measured, and empty until then. It holds the place
         * columns, plus the measured ones in long layout, so an exclusion naming any of them
         * leaves out every cell of its row: in long layout an exclusion on row 3, column Group,
         * also drops the value in row 3.
         */
        private var wholeRow = emptySet<String>()

        /** The data rows the rest of the work is done on: all of them, less every one the filters turn away. */
        val rows: List<Int> = filtered()

        /**
         * known holds the names the user could have meant, such as the table's columns for a
         * column that does not exist.
         */
        fun problem(
            kind: DataProblem.Kind,
            row: Int? = null,
            column: String? = null,
            text: String = "",
            number: NotANumber? = null,
            known: Collection<String> = emptyList(),
        ) {
            problems += DataProblem(kind, row, column, text, number, known.toList())
        }

        /**
         * Returns false when the columns used are wrong, so the figure method gives up before
         * reading any row. A missing column is looked up by table.indexOf as written, while
         * duplicates are counted after DelimitedText.name, so two entries that map to the same
         * name give ColumnTwice. A recipe exclusion naming a column the figure does not use gives
         * NoColumn or ExcludesNothing.
         */
        private fun check(measured: List<String>, places: List<String>): Boolean {
            val used = measured + places
            used
                .filter { table.indexOf(it) == null }
                .distinct()
                .forEach { problem(DataProblem.Kind.NoColumn, column = it, known = table.columns) }
            used.groupingBy(DelimitedText::name).eachCount().filter { it.value > 1 }.keys.forEach {
                problem(DataProblem.Kind.ColumnTwice, column = it)
            }
            for (exclusion in data.exclude) {
                // Rows are numbered from 1, so a row equal to the row count is still the last data
                // row.
                if (exclusion.row > table.rows.size) problem(DataProblem.Kind.NoRow, exclusion.row, exclusion.column)
                // An exclusion without a column covers its whole row and has no column to check.
                val column = exclusion.column ?: continue
                if (used.none { DelimitedText.name(it) == DelimitedText.name(column) }) {
                    if (table.indexOf(column) == null) problem(DataProblem.Kind.NoColumn, exclusion.row, column, known = table.columns)
                    else problem(DataProblem.Kind.ExcludesNothing, exclusion.row, column, known = used)
                }
            }
            // Columns whose exclusion leaves out the whole row.
            wholeRow = places.map(DelimitedText::name).toSet() +
                if (isWide) emptySet<String>() else measured.map(DelimitedText::name)
            // Also false for a problem added earlier, though resolve only calls a figure method
            // when the filters found none.
            return problems.isEmpty()
        }

        /** The reason an exclusion gives for leaving out this cell, or null. */
        private fun exclusion(row: Int, column: String): String? = data.exclude.firstOrNull {
            // The first matching exclusion wins, so when two cover the same cell only the first
            // one's reason is kept. A null column matches every cell of its row.
            it.row == row &&
                it.column.let { named ->
                    named == null ||
                        DelimitedText.name(named) == DelimitedText.name(column) ||
                        DelimitedText.name(named) in wholeRow
                }
        }?.reason

        /** The cell at a place, read through a merged cell to its first cell. */
        private fun place(row: Int, column: String) = table.cell(row, column).let { (it as? Cell.Merged)?.first ?: it }

        /**
         * Reads through merged cells, unlike measured; a name in the missing set gives null.
         */
        private fun name(row: Int, column: String): String? = place(row, column).name.takeIf { it !in missing }

        /** Whether a cell counts as missing; an uncalculated cell never does. */
        private fun isMissing(cell: Cell) = cell !is Cell.Uncalculated && cell.name in missing

        /** Whether a cell has text, or is an uncalculated one. */
        private fun isWritten(cell: Cell) = cell.name.isNotEmpty() || cell == Cell.Uncalculated

        /** The number at a place, or null where the place is missing. */
        private fun position(row: Int, column: String): Value? {
            val cell = place(row, column)
            // Goes through place, so a merged X or time cell reads as its first cell. A cell that
            // is no number adds NotANumber and also gives null.
            return if (isMissing(cell)) null else number(cell, row, column)
        }

        /**
         * NumberReading.Nothing gives null silently, while Other also adds a NotANumber problem
         * with the text and its kind, which later stops the figure.
         */
        private fun number(cell: Cell, row: Int, column: String): Value? =
            when (val reading = Numbers.read(cell, data.decimal)) {
                is NumberReading.Value -> Value(reading.value, reading.text, row, column)
                NumberReading.Nothing -> null
                is NumberReading.Other -> {
                    problem(DataProblem.Kind.NotANumber, row, column, reading.text, reading.kind)
                    null
                }
            }

        /**
         * Only records the cell's text and the reason; nothing here stops the figure.
         */
        private fun leaveOut(row: Int, column: String, cell: Cell, reason: LeftOutReason) {
            leftOut += LeftOut(row, column, cell.name, reason)
        }

        /** A value the figure uses, or null when it is missing, excluded or no number. */
        private fun measured(row: Int, column: String, countEmpty: Boolean): Value? {
            // Reads the cell itself, not through a merged cell as place does. The order matters: a
            // cell that is both missing and excluded is recorded as Missing, never as Excluded.
            val cell = table.cell(row, column)
            if (isMissing(cell)) {
                // An empty cell is only recorded as left out where it counts.
                if (countEmpty || isWritten(cell)) leaveOut(row, column, cell, LeftOutReason.Missing)
                return null
            }
            exclusion(row, column)?.let {
                leaveOut(row, column, cell, LeftOutReason.Excluded(it))
                return null
            }
            // A value that is no number returns here with its problem already added, so it never
            // raises decimals.
            val value = number(cell, row, column) ?: return null
            // The cast holds because number only returns a value for a NumberReading.Value; the
            // cell is read a second time to get its decimal places.
            decimals = maxOf(decimals, (Numbers.read(cell, data.decimal) as NumberReading.Value).decimals)
            return value
        }

        /** A value the recipe keeps and the figure has no place for: it is here, and not on any chart. */
        private fun withoutPlace(row: Int, columns: List<String>, place: String) {
            // Missing cells are passed over silently. An excluded cell is recorded as left out,
            // since its exclusion explains why it is not drawn.
            val measured = columns.filter { column ->
                val cell = table.cell(row, column)
                if (isMissing(cell)) return@filter false
                val reason = exclusion(row, column)
                if (reason != null) leaveOut(row, column, cell, LeftOutReason.Excluded(reason))
                reason == null
            }
            // Any other value is a problem, reported once for the row at its first such column,
            // with the place column as the text.
            if (measured.isNotEmpty()) problem(DataProblem.Kind.ValueWithoutPlace, row, measured.first(), place)
        }

        /** Groups in the recipe's order, the rest after them — in the order the table met them. */
        private fun arranged(names: Collection<String>): List<Category> {
            // Recipe order entries are made distinct and those not among names are dropped;
            // checkNames reports those instead. Example: names B, A, C and order C, X, C give C,
            // B, A.
            val order = data.order.orEmpty().map(DelimitedText::name).distinct().filter(names::contains)
            // Label keys are passed through DelimitedText.name before lookup; a name without a
            // label gets null.
            val labels = data.labels.mapKeys { (name, _) -> DelimitedText.name(name) }
            return (order + (names - order.toSet())).map { Category(it, labels[it]) }
        }

        /**
         * Reports each distinct order or label entry whose DelimitedText.name is not among known,
         * listing the known names.
         */
        private fun checkNames(known: Set<String>) {
            (data.order.orEmpty() + data.labels.keys)
                .filter { DelimitedText.name(it) !in known }
                .distinct()
                .forEach { problem(DataProblem.Kind.UnknownName, text = it, known = known) }
        }

        /**
         * Any problem, even one from a single row, drops the whole figure.
         */
        private fun finish(figure: FigureData) = if (problems.isEmpty()) figure else null

        /**
         * Null only when the recipe has no subject column. A missing subject cell gets the name ?
         * followed by its row number, so row 7 becomes ?7.
         */
        private fun subject(row: Int): String? {
            val column = c.subject ?: return null
            val name = name(row, column)
            return name ?: "?$row"
        }

        fun columns(): FigureData? {
            val list = mutableListOf<Pair<String?, MutableList<Pair<Value, String?>>>>()
            // In wide layout each group column is a group. countEmpty is false, so empty cells in
            // a group column are not recorded as left out, though missing names written in them
            // are.
            if (isWide) {
                // A wide recipe must name its group columns here; a null throws a
                // NullPointerException.
                val groups = c.groups!!
                if (!check(groups, listOfNotNull(c.subject))) return null
                groups.forEach { column ->
                    list += DelimitedText.name(column) to
                        rows.mapNotNull { row -> measured(row, column, false)?.let { it to subject(row) } }.toMutableList()
                }
            } else {
                val group = c.group!!
                val value = c.value!!
                if (!check(listOf(value), listOfNotNull(group, c.subject))) return null
                // A linked map keeps groups in the order rows first meet them, and arranged keeps
                // that order for names outside the recipe order.
                val groups = linkedMapOf<String, MutableList<Pair<Value, String?>>>()
                for (row in rows) {
                    val name = name(row, group)
                    // A row without a group name has no group to go to; its value is reported or,
                    // if excluded, recorded as left out.
                    if (name == null) {
                        withoutPlace(row, listOf(value), group)
                        continue
                    }
                    val values = groups.getOrPut(name) { mutableListOf() }
                    // The group exists even when its value is missing.
                    measured(row, value, true)?.let { values += it to subject(row) }
                }
                list += groups.map { (name, values) -> name to values }
            }
            checkNames(list.mapNotNull { it.first }.toSet())
            val groups =
                arranged(list.mapNotNull { it.first }).map { category ->
                    val found = list.first { it.first == category.name }.second
                    FigureData.Columns.Group(
                        category,
                        found.map { it.first },
                        if (c.subject == null) null else found.map { it.second!! },
                    )
                }
            return finish(FigureData.Columns(groups, leftOut, decimals))
        }

        fun paired(): FigureData? {
            // In wide layout each row is one subject, with one column per condition.
            if (isWide) {
                val conditions = c.conditions!!
                if (!check(conditions, listOfNotNull(c.subject))) return null
                val names = conditions.map(DelimitedText::name)
                checkNames(names.toSet())
                val ordered = arranged(names)
                // The condition columns in the arranged order.
                val inOrder = ordered.map { conditions[names.indexOf(it.name)] }
                // Values follow the arranged condition order, one entry per condition, with null
                // where the cell gave no value. The subject name is null when there is no subject
                // column or its cell is missing.
                val subjects =
                    rows.mapNotNull { row ->
                        val measured = inOrder.map { measured(row, it, false) }
                        // A row without a single value is no subject.
                        if (measured.all { it == null }) null else FigureData.Paired.Subject(c.subject?.let { name(row, it) }, row, measured)
                    }
                // For a name met more than once, only the second occurrence is reported, so three
                // rows of S1 give one SubjectTwice at the second row. Unnamed subjects are never
                // compared.
                subjects.filter { it.name != null }.groupBy { it.name }.values.filter { it.size > 1 }.forEach {
                    problem(DataProblem.Kind.SubjectTwice, it[1].row, c.subject, it[1].name!!)
                }
                return finish(FigureData.Paired(ordered, subjects, leftOut, decimals))
            }
            // In long layout the subject and condition columns both say where the value in the
            // value column belongs.
            val subject = c.subject!!
            val condition = c.condition!!
            val value = c.value!!
            if (!check(listOf(value), listOf(subject, condition))) return null
            // Maps subject to condition to value, both in first-met order.
            val cells = linkedMapOf<String, LinkedHashMap<String, Value>>()
            // Recorded before the value is read, so a subject's row is the first row naming it,
            // even if that row's value is missing.
            val firstRowOf = mutableMapOf<String, Int>()
            val names = linkedSetOf<String>()
            for (row in rows) {
                val who = name(row, subject)
                val which = name(row, condition)
                if (who == null || which == null) {
                    withoutPlace(row, listOf(value), if (who == null) subject else condition)
                    continue
                }
                // The condition is kept even when its value turns out missing, so it still appears
                // in the figure.
                names += which
                firstRowOf.putIfAbsent(who, row)
                val cell = cells.getOrPut(who) { linkedMapOf() }
                // The same subject under the same condition twice is a problem.
                val point = measured(row, value, true) ?: continue
                // Only a repeat where both rows hold a value is reported, since a missing or
                // excluded value leaves the loop one line above. The later value replaces the
                // earlier one in the map.
                if (cell.put(which, point) != null) problem(DataProblem.Kind.SubjectTwice, row, subject, who)
            }
            checkNames(names)
            // Each subject below gets one entry per arranged condition, null where it has no
            // value.
            val ordered = arranged(names)
            // Subjects without a single value are left out.
            val subjects =
                cells
                    .filterValues { it.isNotEmpty() }
                    .map { (name, cell) ->
                        FigureData.Paired.Subject(name, firstRowOf.getValue(name), ordered.map { cell[it.name] })
                    }
            return finish(FigureData.Paired(ordered, subjects, leftOut, decimals))
        }

        /**
         * XY and dose-response read the same way; the dose kind only swaps in the dose and
         * response columns and changes how point derives its third number.
         */
        fun curves(): FigureData? {
            val dose = kind == FigureKind.DoseResponse
            // The X column is required for both kinds; y may be null when a wide recipe names
            // series instead.
            val x = (if (dose) c.dose else c.x)!!
            val y = if (dose) c.response else c.y

            // A single series without groups is keyed by null.
            val series = LinkedHashMap<String?, MutableList<FigureData.Curves.Point>>()
            if (isWide) {
                // With no series, the y columns form one series keyed by null, each column a
                // replicate for the same point.
                val replicates: Map<String?, List<String>> =
                    c.series?.mapKeys { (name, _) -> DelimitedText.name(name) } ?: mapOf(null to y!!)
                if (!check(replicates.values.flatten(), listOf(x))) return null
                // Series are created up front, so each one appears in recipe order even with no
                // points.
                replicates.keys.forEach { series[it] = mutableListOf() }
                for (row in rows) {
                    // When X is missing, the row's values are never measured: withoutPlace reports
                    // them or records their exclusions, and the empty map then skips the row.
                    val grouped =
                        if (isMissing(place(row, x))) emptyMap<String?, List<Value>>()
                        else replicates.mapValues { (_, columns) -> columns.mapNotNull { measured(row, it, false) } }
                    if (isMissing(place(row, x))) withoutPlace(row, replicates.values.flatten(), x)
                    // A row without a value in any series adds no point.
                    if (grouped.values.all { it.isEmpty() }) continue
                    // An X that is no number adds NotANumber and drops the row.
                    val at = position(row, x) ?: continue
                    // Only series with a value in this row get a point; the replicates read become
                    // the point's y list.
                    grouped.forEach { (name, read) -> if (read.isNotEmpty()) series.getValue(name) += point(at, read) }
                }
            } else {
                // Long layout reads only the first y column.
                val value = y!![0]
                if (!check(listOf(value), listOfNotNull(x, c.group))) return null
                // Without a group column there is one series keyed by null; with one, series are
                // made as rows meet them.
                if (c.group == null) series[null] = mutableListOf()
                for (row in rows) {
                    // A row with both X and value missing is passed over without any record.
                    if (isMissing(place(row, x)) && isMissing(table.cell(row, value))) continue
                    val name = c.group?.let { name(row, it) }
                    if (c.group != null && name == null) {
                        withoutPlace(row, listOf(value), c.group!!)
                        continue
                    }
                    // The series is created before X is checked, so a group whose rows all lack X
                    // still appears.
                    val collected = series.getOrPut(name) { mutableListOf() }
                    // Without an X, a point is left out as missing, unless it is a dose or its value is excluded.
                    if (isMissing(place(row, x))) {
                        // The value here is never missing, because the row above skips that case.
                        // So for a dose that is not excluded, withoutPlace always reports
                        // ValueWithoutPlace.
                        if (dose || exclusion(row, value) != null) withoutPlace(row, listOf(value), x)
                        else leaveOut(row, x, place(row, x), LeftOutReason.Missing)
                        continue
                    }
                    val response = measured(row, value, true) ?: continue
                    // X is only read once the value is usable, so a row whose value is no number
                    // reports only that problem.
                    val at = position(row, x) ?: continue
                    collected += point(at, listOf(response))
                }
            }
            // Names are only checked when there are groups; a single null-keyed series has no
            // names for order or labels to match.
            if (!series.containsKey(null)) checkNames(series.keys.filterNotNullTo(mutableSetOf()))
            val groups =
                if (series.containsKey(null)) listOf(FigureData.Curves.Series(null, series.getValue(null)))
                else arranged(series.keys.filterNotNull()).map { FigureData.Curves.Series(it, series.getValue(it.name)) }
            return finish(FigureData.Curves(groups, leftOut, decimals))
        }

        /**
         * The third number is 10 raised to X for a dose-response recipe with doseIsLog, so X = 2
         * gives 100; otherwise it is X itself.
         */
        private fun point(x: Value, y: List<Value>) =
            FigureData.Curves.Point(
                x,
                y,
                if (kind == FigureKind.DoseResponse && data.doseIsLog) StrictMath.pow(10.0, x.value) else x.value,
            )

        /**
         * Each subject needs a status and a time; the time column is a place column in both
         * layouts.
         */
        fun survival(): FigureData? {
            val time = c.time!!
            val groups = linkedMapOf<String?, MutableList<FigureData.Survival.Subject>>()
            if (isWide) {
                // In wide layout each status column is its own group, named after the column, and
                // every kept row is tried in each of them.
                val events = c.groups!!
                if (!check(events, listOf(time))) return null
                events.forEach { event ->
                    groups[DelimitedText.name(event)] = mutableListOf()
                    rows.forEach { survivalSubject(groups, time, it, event, DelimitedText.name(event), false) }
                }
            } else {
                val event = c.event!!
                if (!check(listOf(event), listOfNotNull(time, c.group))) return null
                if (c.group == null) groups[null] = mutableListOf()
                for (row in rows) {
                    val name = c.group?.let { name(row, it) }
                    // A row with neither a status nor a time is skipped.
                    if (isMissing(table.cell(row, event)) && isMissing(place(row, time))) continue
                    if (c.group != null && name == null) {
                        // The value reported is the one the row has: the time when the status is
                        // missing, otherwise the status. Rows missing both were skipped above.
                        val empty = if (isMissing(table.cell(row, event))) time else event
                        withoutPlace(row, listOf(empty), c.group!!)
                        continue
                    }
                    survivalSubject(groups, time, row, event, name, true)
                }
            }
            if (!groups.containsKey(null)) checkNames(groups.keys.filterNotNullTo(mutableSetOf()))
            val ordered =
                if (groups.containsKey(null)) listOf(FigureData.Survival.Group(null, groups.getValue(null)))
                else arranged(groups.keys.filterNotNull()).map { FigureData.Survival.Group(it, groups.getValue(it.name)) }
            return finish(FigureData.Survival(ordered, leftOut, decimals))
        }

        /** Whether that cell is the status that ends a follow-up, or not. `null` when it does not read as one. */
        private fun event(cell: Cell): Boolean? {
            // A recipe's own event values replace the defaults entirely. A cell found in both
            // lists counts as an event, because the event list is tested first.
            data.eventValues?.let { spec ->
                return when {
                    spec.event.any { cell.isSame(it) } -> true
                    spec.censored.any { cell.isSame(it) } -> false
                    else -> null
                }
            }
            // lowercase makes TRUE and False match as well.
            return when (cell.name.lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                // A number: 1 is the event, 0 is censored.
                else -> (Numbers.read(cell, data.decimal) as? NumberReading.Value)?.let {
                    // Any number other than 1 or 0, such as 2, gives null, which survivalSubject
                    // reports as UnknownEvent.
                    when (it.value) {
                        1.0 -> true
                        0.0 -> false
                        else -> null
                    }
                }
            }
        }

        /**
         * A string is compared after DelimitedText.name, a boolean as text ignoring case, and a
         * number by its read value, so the spec may hold any of these types; anything else never
         * matches.
         */
        private fun Cell.isSame(value: Any?): Boolean =
            when (value) {
                is String -> DelimitedText.name(value) == name
                is Boolean -> name.equals(value.toString(), ignoreCase = true)
                is Number -> (Numbers.read(this, data.decimal) as? NumberReading.Value)?.value == value.toDouble()
                else -> false
            }

        /**
         * Builds a group-by-condition table of value lists, then orders both axes with arranged
         * and fills in every pair.
         */
        fun grouped(): FigureData? {
            // Creates the group's map and the condition's list on first use, so the caller can
            // append straight away.
            val find = { cells: MutableMap<String, LinkedHashMap<String, MutableList<Value>>>, group: String, at: String ->
                cells.getOrPut(group) { linkedMapOf() }.getOrPut(at) { mutableListOf() }
            }
            val cells = linkedMapOf<String, LinkedHashMap<String, MutableList<Value>>>()
            val conditions = linkedSetOf<String>()
            val condition = c.condition!!
            if (isWide) {
                val series = c.series!!
                if (!check(series.flatMap { it.value }, listOf(condition))) return null
                // Groups are created in series order, so each appears even without values;
                // conditions only appear once a row adds to them.
                series.forEach { (group, _) -> cells[DelimitedText.name(group)] = linkedMapOf() }
                for (row in rows) {
                    val at = name(row, condition)
                    if (at == null) {
                        withoutPlace(row, series.flatMap { it.value }, condition)
                        continue
                    }
                    // The condition is a place column, so an exclusion on it covers the whole row.
                    // Every measured list is then empty and the condition is skipped rather than
                    // added empty.
                    series.forEach { (group, columns) ->
                        val measured = columns.mapNotNull { measured(row, it, false) }
                        // Nothing read under an excluded condition adds no condition.
                        if (measured.isEmpty() && exclusion(row, condition) != null) return@forEach
                        // Otherwise the condition is added, even with an empty list when all of
                        // this group's cells were missing.
                        conditions += at
                        find(cells, DelimitedText.name(group), at) += measured
                    }
                }
            } else {
                val group = c.group!!
                val value = c.value!!
                if (!check(listOf(value), listOf(group, condition))) return null
                for (row in rows) {
                    val name = name(row, group)
                    val at = name(row, condition)
                    if (name == null || at == null) {
                        withoutPlace(row, listOf(value), if (name == null) group else condition)
                        continue
                    }
                    // Added before the value is read, so a condition whose values are all missing
                    // still forms a column.
                    conditions += at
                    val found = find(cells, name, at)
                    measured(row, value, true)?.let { found += it }
                }
            }
            // Group and condition names are checked together, so an order or label entry matching
            // either one is accepted.
            checkNames(cells.keys + conditions)
            val groups = arranged(cells.keys)
            val ordered = arranged(conditions)
            // A cell no row met is empty.
            val result = groups.map { g -> ordered.map { cells.getValue(g.name)[it.name] ?: emptyList() } }
            return finish(FigureData.TwoFactors(groups, ordered, result, leftOut, decimals))
        }

        // ——— The rows ————————————————————————————————————————————————————————

        /** The data rows the filters keep. */
        private fun filtered(): List<Int> {
            // Rows are numbered from 1, matching exclusion rows. Within one filter a row is kept
            // when it matches any of its values; across filters, a row must pass every one.
            var kept = (1..table.rows.size).toList()
            for ((column, values) in data.where) {
                // A filter on a missing column is reported and not applied, so the rows it would
                // have removed stay.
                if (table.indexOf(column) == null) {
                    problem(DataProblem.Kind.NoColumn, column = column, known = table.columns)
                    continue
                }
                // Checked against every cell in the column, not against the survivors of the ones before: a
                // filter value that matches nothing at all is reported, whichever filter ran first.
                values.filter { v -> (1..table.rows.size).none { isWanted(column, it, v) } }.forEach { wanted ->
                    problem(
                        DataProblem.Kind.UnknownValue,
                        column = column,
                        text = wanted.toString(),
                        known = (1..table.rows.size).map { place(it, column).name }.distinct(),
                    )
                }
                kept = kept.filter { row -> values.any { isWanted(column, row, it) } }
            }
            // NoRowsLeft is only reported when no other problem explains the empty result, and
            // never for a table with no data rows.
            if (problems.isEmpty() && kept.isEmpty() && table.rows.isNotEmpty()) problem(DataProblem.Kind.NoRowsLeft)
            return kept
        }

        /**
         * An uncalculated cell never matches a filter value; other cells are compared by
         * DelimitedText.isValue using the recipe's decimal setting.
         */
        private fun isWanted(column: String, row: Int, value: Any): Boolean {
            val cell = place(row, column) // merged cells read as their first cell
            return cell != Cell.Uncalculated && DelimitedText.isValue(cell.name, value, data.decimal)
        }

        /** Adds the subject in this row to its group, or records why it is left out. */
        private fun survivalSubject(
            groups: MutableMap<String?, MutableList<FigureData.Survival.Subject>>,
            time: String,
            row: Int,
            eventColumn: String,
            name: String?,
            countEmpty: Boolean,
        ) {
            // Uses the status cell itself, while the time goes through place, so a merged time
            // cell reads as its first cell.
            val cell = table.cell(row, eventColumn)
            // The group is created first, so a group whose subjects are all left out still
            // appears.
            val collected = groups.getOrPut(name) { mutableListOf() }
            if (isMissing(cell)) {
                if (countEmpty || isWritten(cell)) leaveOut(row, eventColumn, cell, LeftOutReason.Missing)
                return
            }
            exclusion(row, eventColumn)?.let {
                leaveOut(row, eventColumn, cell, LeftOutReason.Excluded(it))
                return
            }
            // A status without a time has no place.
            if (isMissing(place(row, time))) {
                // Exclusions were checked above, so withoutPlace here always reports
                // ValueWithoutPlace for the status.
                withoutPlace(row, listOf(eventColumn), time)
                return
            }
            // The status is checked before the time is read, so a row with an unreadable status
            // and a bad time reports only UnknownEvent.
            val endpoint = event(cell)
            if (endpoint == null) {
                problem(DataProblem.Kind.UnknownEvent, row, eventColumn, cell.name)
                return
            }
            // A time that is no number has already added NotANumber in position.
            val duration = position(row, time) ?: return
            // The cast holds because position only returns a value for a NumberReading.Value; here
            // the time's decimal places, not the status's, raise decimals.
            decimals = maxOf(decimals, (Numbers.read(place(row, time), data.decimal) as NumberReading.Value).decimals)
            collected += FigureData.Survival.Subject(duration, endpoint, cell.name)
        }
    }
}
