package com.bradania.bench.data

import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.EventValues
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.XyView
import kotlin.math.ln

/** Suggests the figures a table's columns can support. */
object Suggestions {

    /**
     * Figures the table's columns can support, survival first, leaving out
     * those whose columns fail to resolve.
     */
    fun of(table: Table, settings: ReadSettings): List<Suggestion> {
        // Columns with no filled cell are dropped. After the empty check below, columns.first() in
        // wide cannot fail.
        val columns = table.columns
            .map { name -> Column(name, name in table.unnamed, table.column(name), settings.decimal) }
            .filter { it.filled.isNotEmpty() }
        if (columns.isEmpty()) return emptyList()
        val words = columns.filterNot { it.isNumeric }
        // Repeated words beside numbers read as a long table first.
        val shaped = if (words.any { it.isRepeated } && columns.any { it.isNumeric } &&
            words.size < columns.size
        ) {
            long(columns, words) + wide(columns)
        } else {
            wide(columns) + long(columns, words)
        }
        // distinctBy keeps the first of each kind, layout and column set. The order built here
        // therefore decides which duplicate, and which recommended flag, survives.
        return ((survival(columns) + shaped)
            .distinctBy { listOf(it.kind, it.layout, it.columns) })
            // Drop suggestions whose data has a structural problem.
            .filter { suggestion ->
                Resolver.resolve(suggestion.kind, suggestion.recipeData("x", "", settings), table)
                    .problems.none { it.kind in STRUCTURAL }
            }
    }

    private fun long(columns: List<Column>, words: List<Column>): List<Suggestion> {
        val numeric = columns.filter { it.isNumeric }
        // A numeric subject must hold whole numbers to act as an identifier.
        val subject = columns.firstOrNull { SUBJECT.matches(it.name) && (it.isWhole || !it.isNumeric) }
        val groups = words.filter { it.isRepeated && it != subject && it.distinct.size <= MAX_GROUPS }
        // The value column is the last numeric column not named like time or dose, falling back to
        // any numeric non-subject column. With no numeric column there are no long suggestions.
        val value = numeric.lastOrNull { it != subject && !TIME.matches(it.name) && !DOSE.matches(it.name) }
            ?: numeric.lastOrNull { it != subject } ?: return emptyList()
        val position = numeric.firstOrNull {
            it != value && it != subject && it.isRepeated && (TIME.matches(it.name) || DOSE.matches(it.name))
        }
        return buildList {
            if (groups.isNotEmpty() && position != null) {
                add(curve(position, false, groups[0], listOf(value), null))
                add(
                    Suggestion(
                        FigureKind.Grouped,
                        DataLayout.Long,
                        roles(group = groups[0], value = value, condition = position)
                    )
                )
            }
            // Two repeated word columns cross as group and condition.
            if (groups.size >= 2) {
                add(
                    Suggestion(
                        FigureKind.Grouped,
                        DataLayout.Long,
                        roles(group = groups[0], value = value, condition = groups[1]),
                        isClear = groups.size == 2
                    )
                )
            }
            for (group in groups.take(2)) {
                // Paired needs a subject that repeats across rows and a group with 2 to 6 levels.
                val paired = subject != null && group.distinct.size in 2..6 && subject.isRepeated
                add(
                    Suggestion(
                        FigureKind.ColumnScatter,
                        DataLayout.Long,
                        roles(group = group, value = value, subject = subject),
                        isClear = groups.size == 1
                    )
                )
                if (paired) {
                    add(Suggestion(FigureKind.Paired, DataLayout.Long, roles(value = value, subject = subject, condition = group)))
                }
            }
            // Without a group word, one curve over the position column.
            if (groups.isEmpty() && numeric.size >= 2 && position != null) {
                add(curve(position, false, null, listOf(value), null))
            }
        }
    }

    private fun wide(columns: List<Column>): List<Suggestion> = buildList {
        val first = columns.first()
        val rest = columns.drop(1).filter { it.isNumeric || it.isRepeated }
        val numeric = columns.filter { it.isNumeric }
        // The columns after the first all hold numbers.
        if (rest.isNotEmpty() && rest.all { it.isNumeric }) {
            val series = series(rest)
            val positioned = first.isNumeric && isPosition(first)
            when {
                // A positioned first column makes a curve: one series is the
                // columns themselves, several are passed as series.
                first.isNumeric && positioned -> add(
                    if (series.size == 1) curve(first, true, null, rest, null)
                    else curve(first, true, null, null, series)
                )
                // A word down one axis, group columns across the other: a grouped bar chart.
                !first.isNumeric && !SUBJECT.matches(first.name) && series.size >= 2 -> add(
                    Suggestion(
                        FigureKind.Grouped,
                        DataLayout.Wide,
                        roles(condition = first, series = series),
                        isClear = series.values.any { it.size > 1 } || first.isRepeated
                    )
                )
                else -> Unit
            }
            if (rest.size in 2..6 && (!first.isNumeric || SUBJECT.matches(first.name))) {
                // The first column names subjects only when unique and fully filled.
                val subject = first.takeUnless { it.isRepeated || it.filled.size != it.names.size }
                add(Suggestion(FigureKind.Paired, DataLayout.Wide, roles(subject = subject, conditions = rest), isClear = SUBJECT.matches(first.name)))
                add(Suggestion(FigureKind.ColumnScatter, DataLayout.Wide, roles(groups = rest)))
            }
        }
        // Only tables whose columns are all numeric, with 2 to MAX_GROUPS of them, reach here.
        if (numeric.size == columns.size && columns.size in 2..MAX_GROUPS) {
            // Columns of unequal length are recommended as a column scatter.
            val ragged = columns.map { it.filled.size }.distinct().size > 1
            add(Suggestion(FigureKind.ColumnScatter, DataLayout.Wide, roles(groups = columns), isClear = ragged))
            // Few, fully filled columns can be paired conditions.
            if (columns.size <= MAX_CONDITIONS && columns.all { it.filled.size == it.names.size }) {
                add(Suggestion(FigureKind.Paired, DataLayout.Wide, roles(conditions = columns)))
            }
            // Exactly 2 columns is also an anonymous X-Y table: column 1 is x.
            if (columns.size == 2 && none { it.kind == FigureKind.Xy }) {
                add(Suggestion(FigureKind.Xy, DataLayout.Long, roles(x = first, y = rest)))
            }
        }
        // A single numeric column is still offered as a one-group column scatter.
        if (columns.size == 1 && numeric.size == 1) {
            add(Suggestion(FigureKind.ColumnScatter, DataLayout.Wide, roles(groups = columns)))
        }
    }

    /**
     * The values are positions when they are monotone with at least two
     * levels, and either strictly so over three or more values or under a
     * time or dose name.
     */
    private fun isPosition(column: Column): Boolean {
        val values = column.numbers.filterNotNull()
        if (values.size < 2) return false
        // Example: 0, 1, 2 rises strictly and is a position. 1, 1, 2 has a zero step, so it needs
        // a time or dose name.
        val steps = values.zipWithNext { a, b -> b - a }
        val monotone = steps.all { it >= 0 } || steps.all { it <= 0 }
        // A constant column is monotone but has only one level, so it is rejected.
        if (!monotone || values.distinct().size < 2) return false
        return (steps.none { it == 0.0 } && values.size >= 3) ||
            TIME.matches(column.name) || DOSE.matches(column.name)
    }

    private fun curve(
        x: Column,
        wide: Boolean,
        group: Column?,
        y: List<Column>?,
        series: Map<String, List<String>>?,
    ): Suggestion {
        // Four or more positive levels spanning two decades in even log steps
        // read as a serial dilution.
        val values = x.numbers.filterNotNull()
        // Only positive levels are kept, since ln(b / a) needs a positive ratio.
        val levels = values.filter { it > 0 }.distinct().sorted()
        val steps = levels.zipWithNext { a, b -> ln(b / a) }
        // levels.size >= 4 is checked first, so steps is never empty when max() and min() run.
        // Example: 1, 10, 100, 1000 gives equal steps of ln 10 and spans 1000x, so it reads as a
        // dilution.
        val dilution = levels.size >= 4 && levels.last() >= 100 * levels.first() &&
            steps.max() < 3 * steps.min()
        // A name that matches both time and dose is read as dose.
        val time = TIME.matches(x.name) && !DOSE.matches(x.name)
        // && binds tighter than ||, so a dose name counts as log only when every value is
        // negative. An empty value list also passes all().
        val log = (LOGARITHM.matches(x.name) && !time) || DOSE.matches(x.name) && values.all { it < 0 }
        val dose = !time && (DOSE.matches(x.name) || dilution)
        val layout = if (wide) DataLayout.Wide else DataLayout.Long
        return if (dose) {
            Suggestion(
                FigureKind.DoseResponse,
                layout,
                roles(group = group, dose = x, response = y, series = series),
                doseIsLog = log,
                // Recommended only when the column name says dose.
                isClear = DOSE.matches(x.name)
            )
        } else {
            Suggestion(
                FigureKind.Xy,
                layout,
                roles(group = group, x = x, y = y, series = series),
                view = if (time) XyView.TimeCourse else XyView.Scatter,
                isClear = time,
            )
        }
    }

    /**
     * Groups columns into series by the name left after a replicate number;
     * a base counts when several columns share it or a column is named by it,
     * and an unnamed column joins the series before it.
     */
    private fun series(columns: List<Column>): Map<String, List<String>> {
        // A name with no replicate suffix gets an empty base. Every such column shares the ""
        // count.
        val bases = columns.map { column ->
            REPLICATE.matchEntire(column.name)?.groupValues?.get(1)?.let(DelimitedText::name).orEmpty()
        }
        val counts = bases.groupingBy { it }.eachCount()
        val existing = columns.map(Column::name).toSet()
        val series = LinkedHashMap<String, MutableList<String>>()
        // group carries over between iterations, which lets unnamed columns join the series before
        // them. An unnamed first column has nothing to join and falls through.
        var group: String? = null
        for ((index, column) in columns.withIndex()) {
            val base = bases[index]
            group = when {
                // An unnamed column continues the current series.
                column.isUnnamed && group != null -> group
                // A base shared by several columns, or naming a column itself, is a series.
                base.isNotEmpty() && (counts.getValue(base) > 1 || base in existing) -> base
                // Columns that are all bare replicate numbers form one series.
                base.isEmpty() && counts.getValue("") == columns.size &&
                    REPLICATE.matches(column.name) -> ""
                else -> column.name
            }
            // LinkedHashMap keeps the series in the order their first column appears.
            series.getOrPut(group) { mutableListOf() }.add(column.name)
        }
        return series
    }

    private fun survival(columns: List<Column>): List<Suggestion> = buildList {
        // An event column is named like one and holds codes or event words,
        // or else is any word column holding event words.
        val event = columns.firstOrNull {
            EVENT.matches(it.name) && (it.isCode() || it.eventWords() != null)
        } ?: columns.firstOrNull { it.eventWords() != null && !it.isNumeric }
        if (event != null) {
            // A time column named like time is preferred. Otherwise any survival-time column not
            // named like a subject is used.
            val time = columns.firstOrNull { it != event && it.isSurvivalTime() && TIME.matches(it.name) }
                ?: columns.firstOrNull { it != event && it.isSurvivalTime() && !SUBJECT.matches(it.name) }
            val group = columns.firstOrNull {
                it != event && it != time && !it.isNumeric && it.isRepeated &&
                    it.distinct.size <= MAX_GROUPS && !SUBJECT.matches(it.name)
            }
            if (time != null) {
                add(
                    Suggestion(
                        FigureKind.Survival,
                        DataLayout.Long,
                        roles(group = group, time = time, event = event),
                        eventValues = if (event.isCode()) null else event.eventWords(),
                        isClear = true
                    )
                )
            }
        }
        // A time column followed by one code column per group.
        val head = columns.first()
        val groups = columns.drop(1)
        // Each column after the time column must hold only 0/1 or true/false codes.
        if (head.isSurvivalTime() && groups.isNotEmpty() && groups.all { it.isCode() }) {
            // Groups sit apart when no row holds more than one code.
            val separate = groups.size > 1 && head.names.indices.all { row ->
                groups.count { it.names[row] != null } <= 1
            }
            add(
                Suggestion(
                    FigureKind.Survival,
                    DataLayout.Wide,
                    roles(groups = groups, time = head),
                    isClear = separate || TIME.matches(head.name)
                )
            )
        }
    }

    /** Non-negative numbers with at least three distinct values. */
    private fun Column.isSurvivalTime() = isNumeric && numbers.filterNotNull().let {
        // This counts distinct cell texts, not distinct parsed numbers.
        it.all { value -> value >= 0 } && distinct.size >= 3
    }

    /** Nothing but 0, 1, true or false. */
    private fun Column.isCode() =
        distinct.isNotEmpty() && distinct.all { it.lowercase() in setOf("0", "1", "true", "false") }

    /** Event and censored words, when there are both and every distinct value is one of them. */
    private fun Column.eventWords(): EventValues? {
        val events = distinct.filter { it.lowercase() in EVENT_WORDS }
        // Words already taken as events are not counted again as censored.
        val censored = distinct.filterNot { it in events }.filter { it.lowercase() in CENSORED_WORDS }
        return EventValues(events, censored).takeIf {
            events.isNotEmpty() && censored.isNotEmpty() && distinct.all { word ->
                word in events || word in censored
            }
        }
    }

    private class Column(
        val name: String,
        val isUnnamed: Boolean,
        cells: List<Cell>,
        decimal: DecimalMark,
    ) {
        /**
         * Missing markers and empty cells both count as missing.
         */
        private val missing = RecipeData.MISSING.toSet() + ""
        // A merged cell is read through its first cell.
        val names = cells.map { cell ->
            (if (cell is Cell.Merged) cell.first else cell).name.takeUnless { it in missing }
        }
        /**
         * numbers stays aligned with cells by index and holds null where a cell is not a number.
         */
        val numbers = cells.map { (Numbers.read(it, decimal) as? NumberReading.Value)?.value }
        val filled = names.filterNotNull()
        val distinct = filled.toSet()
        /**
         * At least 80% of the filled cells must parse as numbers. Example: 10 filled cells with 8
         * numbers is numeric, but 7 numbers is not.
         */
        val isNumeric = filled.isNotEmpty() && numbers.count { it != null } * 10 >= filled.size * 8
        val isWhole = isNumeric && numbers.filterNotNull().all { it % 1.0 == 0.0 }
        /**
         * True when at least one value appears in more than one cell.
         */
        val isRepeated = distinct.size < filled.size
    }

    private val TIME = Regex("(?i).*\\b(?:time|days?|hours?|hrs?|h|min|minutes?|sec|seconds?|s|weeks?|wks?|months?|years?|d)\\b.*|.*(?:時間|時刻|日数|日|週|月|年|时间|天|周|小时|시간|일).*")
    private val DOSE = Regex("(?i).*(?:dose|conc|concentration|log ?\\[|\\[.*]|µm|μm|\\b[nump]m\\b|ng/|µg/|μg/|mg/).*|.*(?:濃度|用量|浓度|剂量|劑量|농도|용량).*")
    private val LOGARITHM = Regex("(?i).*\\blog.*|.*対数.*|.*对数.*")
    /**
     * matches() covers the whole name, so "mouse id" is a subject but "mouse weight" is not.
     */
    private val SUBJECT = Regex("(?i)(?:subject|patient|animal|mouse|rat|id|donor|sample|experiment|exp|replicate|rep|batch|run|well|個体|被験者|検体|実験|実験回|サンプル|番号|受试者|样本|实验|编号|피험자|실험)(?:[ _.-]?(?:id|no|number|#))?\\.?")
    private val EVENT = Regex("(?i).*(?:event|status|dead|death|died|censor|relapse).*|.*(?:死亡|事象|イベント|打ち切り|転帰|状態|事件|删失|사망).*")
    // Words read as an event or as censored; a word in neither set blocks the guess.
    private val EVENT_WORDS = setOf("dead", "died", "death", "event", "relapse", "relapsed", "progressed", "yes", "死亡", "再発", "事象", "あり", "事件", "复发", "사망")
    private val CENSORED_WORDS = setOf("alive", "censored", "no event", "none", "no", "lost", "生存", "打ち切り", "なし", "存活", "删失", "생존")
    // A name followed by a replicate number; group 1 is the base name.
    private val REPLICATE = Regex("(?i)(.*?)(?:[ _.:-]*(?:rep(?:licate)?|y|n|#|no\\.?)[ _.-]*[0-9]{1,3}|[_.:-][0-9]{1,3}|[ _-]?\\([0-9]{1,3}\\))")
    private val STRUCTURAL = setOf(
        DataProblem.Kind.SubjectTwice,
        DataProblem.Kind.ColumnTwice,
        DataProblem.Kind.NoColumn,
        DataProblem.Kind.UnknownEvent,
        DataProblem.Kind.NoValues,
    )
    /**
     * This caps the distinct levels of a group and the column count for a wide column scatter.
     */
    private const val MAX_GROUPS = 40
    private const val MAX_CONDITIONS = 6

    private fun roles(
        group: Column? = null,
        value: Column? = null,
        subject: Column? = null,
        groups: List<Column>? = null,
        condition: Column? = null,
        conditions: List<Column>? = null,
        x: Column? = null,
        y: List<Column>? = null,
        dose: Column? = null,
        response: List<Column>? = null,
        time: Column? = null,
        event: Column? = null,
        series: Map<String, List<String>>? = null,
    ) = RecipeColumns(
        group = group?.name,
        value = value?.name,
        subject = subject?.name,
        groups = groups?.map(Column::name),
        condition = condition?.name,
        conditions = conditions?.map(Column::name),
        x = x?.name,
        y = y?.map(Column::name),
        dose = dose?.name,
        response = response?.map(Column::name),
        time = time?.name,
        event = event?.name,
        series = series,
    )
}
