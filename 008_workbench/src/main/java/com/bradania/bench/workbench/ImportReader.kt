package com.bradania.bench.workbench

import com.bradania.bench.data.FigureData
import com.bradania.bench.data.Resolution
import com.bradania.bench.data.Resolver
import com.bradania.bench.data.Suggestion
import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.TextEncoding

import java.util.Locale

/** Applies the user's choices to one source, and says what comes of them.
 *
 *  Keeps two caches: the opened table per reading settings, and the raw problems per table, shape,
 *  uses and event words. */
class ImportReader(
    val source: ImportSource,
    private val locale: Locale?,
) {
    private var opened: Pair<ReadingKey, Opened>? = null
    private var raw: Pair<RawKey, RawProblems>? = null

    fun read(choices: ImportChoices): ImportReading {
        val key = ReadingKey(choices.encoding, choices.delimiter, choices.decimal, choices.headerRow, choices.sheet)
        // The table is reopened only when a reading setting changes. Changing the shape or the
        // uses reuses the cached table.
        val note: Opened = opened?.takeIf { it.first == key }?.second
            ?: Opened.of(source, choices, locale).also { opened = key to it }
        val guessed = note.suggestions
        // Where several suggestions share a kind and layout, the first one is kept.
        val offers = guessed.map { ShapeOffer(TableShape(it.kind, it.layout, it.view, it.doseIsLog), true, it.isClear) }
            .distinctBy { it.shape.kind to it.shape.layout }
        // Every other kind in every layout is offered after the suggested ones, taking the shape of a
        // suggestion of the same kind where there is one.
        val everything = KINDS.flatMap { kind ->
            DataLayout.entries.map { layout -> offers.map { it.shape }.firstOrNull { o -> o.kind === kind }?.copy(layout = layout)
                ?: TableShape(kind, layout) }
        }.filterNot { c -> offers.any { it.shape.kind === c.kind && it.shape.layout == c.layout } }.map { ShapeOffer(it, false, false) }
        val shape = choices.shape ?: offers.firstOrNull()?.shape
        // The chosen uses of columns still in the table; else those of the suggestion matching the
        // shape; else a guess from the shape.
        val table = note.table
        val real = table.columns.toSet()
        // If none of the chosen columns is left in the table, for example after the header row
        // changed, the choice is dropped rather than kept empty.
        val uses = choices.uses?.filterKeys { it in real }?.takeIf { it.isNotEmpty() }
            ?: guessed.firstOrNull { it.kind === shape?.kind && it.layout == shape?.layout }?.let { Uses.of(it.columns, it.layout) }
            ?: shape?.let { likely(it, note) } ?: emptyMap()
        // Uses whose role is no part of the shape are dropped
        val kept = uses.filterValues { u -> shape != null && u.role in Parts.of(shape.kind, shape.layout).all }
        val blocked = mutableListOf<Message>()
        if (shape == null) blocked.add(message("import.blocked.no_shape"))
        val complete = shape != null && run {
            val missing = missingParts(shape, kept)
            missing.forEach { blocked.add(message("import.blocked.part_missing", "part" to it.id)) }
            missing.isEmpty()
        }
        // The data is only resolved once every required part has its columns.
        if (shape != null && complete) {
            val names =
                if (shape.kind === FigureKind.Survival) events(note, shape, kept, guessed, choices) else emptyList()
            // The raw problems are read with default choices, so they are cached per table, shape,
            // uses and event words.
            val code = names.filter { it.isEvent != null }.associate { it.text to it.isEvent!! }
            val known = RawKey(note, shape, kept, code)
            // The raw problems come from a reading under default choices, so the user's missing
            // markers and exclusions never change them. Left-out values are matched against these
            // places, so those places must not move when the user leaves values out.
            val verdict = this.raw?.takeIf { it.first == known }?.second?.let { RawProblems(it.problems, it.structure, names) }
                ?: run {
                    val (raw, structural) = RawProblems.split(
                        resolve(shape, kept, names, note, ImportChoices()).problems,
                    )
                    RawProblems(raw, structural, names).also { this.raw = known to it }
                }
            // The reading under the user's choices.
            val read = resolve(shape, kept, verdict.events, note, choices)
            // Each structural problem is said once per kind and column.
            val (unclear, problems) = RawProblems.split(read.problems)
            problems.distinctBy { it.kind to it.column }.forEach {
                // An empty cell gives no text, so the message is left without it.
                blocked.add(message("import.blocked.${it.kind.id}", "column" to it.column, "text" to it.text.ifEmpty { null }))
            }
            if (unclear.isNotEmpty()) blocked.add(message("import.blocked.unclear", "count" to unclear.size))
            // A negative dose blocks only where the doses are not on a log scale.
            val curve = (read.data as? FigureData.Curves)?.takeIf { c ->
                shape.kind === FigureKind.DoseResponse && !shape.doseIsLog
            }
            // Only the first negative dose is reported.
            curve?.series?.flatMap { it.points }?.firstOrNull { it.x.value < 0 }?.let {
                blocked.add(message("import.blocked.negative_dose", "column" to it.x.column, "text" to it.x.text))
            }
            val survival = read.data as? FigureData.Survival
            // Only the first negative time is reported.
            survival?.values?.firstOrNull { it.value < 0 }?.let {
                blocked.add(message("import.blocked.negative_time", "column" to it.column, "text" to it.text))
            }
            // Left-out values without a reason, at places where the raw reading has a problem.
            val unaccounted = choices.leftOut.count { (place, l) ->
                l.reason.isBlank() && verdict.problems.any { verdict.place(it) == place }
            }
            if (unaccounted > 0) blocked.add(message("import.blocked.no_reason", "count" to unaccounted))
            return ImportReading(
                choices, note, shape, offers + everything, kept,
                verdict, read, notes(note, verdict) + aboutN(read, choices, kept), blocked,
            )
        }
        // Without a complete shape there is no resolved data and no raw problems, so no note about
        // guessed event words can appear.
        return ImportReading(
            choices, note, shape, offers + everything, kept,
            RawProblems(emptyList(), emptyList(), emptyList()), null, notes(note, null), blocked,
        )
    }

    /** Guesses a column for each required part of the shape from the words in its cells and how
     *  many of them are numbers. */
    private fun likely(shape: TableShape, note: Opened): Map<String, ColumnUse> = buildMap {
        val table = note.table
        val names = table.columns.associateWith { c -> table.column(c).map { it.name }.filter { it.isNotEmpty() } }
        Parts.of(shape.kind, shape.layout).required.forEach { part ->
            val open = table.columns.filter { it !in this }
            // A column counts as numeric when it holds at least one number.
            val numeric = open.filter { note.numbers.getValue(it) > 0 }
            val one = when (part) {
                // A group or condition column repeats its words and is less than half numbers; the
                // one with the fewest numbers is taken.
                ColumnRole.Group, ColumnRole.Condition -> open.filter { c ->
                    val w = names.getValue(c)
                    // For example, 10 words with 3 distinct and 4 numbers qualify: 3 < 10 and 4 *
                    // 2 < 10.
                    w.distinct().size < w.size && note.numbers.getValue(c) * 2 < w.size
                }.minByOrNull { note.numbers.getValue(it) }
                // Subject and event columns are never guessed.
                ColumnRole.Subject, ColumnRole.Event -> null
                ColumnRole.X, ColumnRole.Dose, ColumnRole.Time -> numeric.firstOrNull()
                ColumnRole.OneGroup, ColumnRole.OneCondition, ColumnRole.Replicate -> {
                    // Every numeric column still open goes to this part, so any later part finds
                    // no numeric column left.
                    numeric.forEach {
                        this[it] = ColumnUse(
                            part,
                            if (part === ColumnRole.Replicate && shape.kind === FigureKind.Grouped) it else null,
                        )
                    }
                    null
                }
                else -> numeric.maxByOrNull { note.numbers.getValue(it) }
            }
            one?.let { this[it] = ColumnUse(part) }
        }
    }

    private fun resolve(
        shape: TableShape,
        uses: Map<String, ColumnUse>,
        events: List<EventWord>,
        note: Opened,
        choices: ImportChoices,
    ): Resolution {
        val answers = ImportReading.suggestion(shape, uses, events, note).recipeData(
            source.name, "", note.settings,
            ImportReading.missing(choices),
            ImportReading.exclusions(choices, note),
        )
        return Resolver.resolve(shape.kind, answers, note.table)
    }

    /** The words in the event columns, most frequent first, with what each is taken to mean. */
    private fun events(
        note: Opened, shape: TableShape, uses: Map<String, ColumnUse>,
        guessed: List<Suggestion>, choices: ImportChoices,
    ): List<EventWord> {
        val columns = uses.filterValues { u ->
            u.role === ColumnRole.Event || (u.role === ColumnRole.OneGroup && shape.layout === DataLayout.Wide)
        }.keys
        // Missing-value markers and empty cells are not event words
        val absent = (RecipeData.MISSING + choices.missing).map(DelimitedText::name).toSet() + ""
        val read = guessed.firstNotNullOfOrNull { it.eventValues }
        return columns
            .flatMap { note.table.column(it) }.map { it.name }.filterNot { it in absent }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(200).map { (word, count) ->
                val spelled = ImportChoices.FORMAT_EVENTS[word.lowercase()]
                    // A word reading as the number 1 or 0 is looked up as "1" or "0"
                    ?: DelimitedText.number(word, note.settings.decimal)
                        ?.let { n -> if (n.value == 1.0) "1" else if (n.value == 0.0) "0" else "" }
                        ?.let { ImportChoices.FORMAT_EVENTS[it] }
                val guess: Boolean? =
                    if (word in (read?.event ?: emptyList())) true
                    else if (word in (read?.censored ?: emptyList())) false
                    else null
                // The user's choice wins, then a known spelling, then the suggestion's guess.
                val make: Boolean? = choices.events[word] ?: spelled ?: guess
                // The word is a guess only when the suggestion alone decided it. The last flag
                // holds when a known spelling applies and the user has not chosen against it.
                EventWord(
                    word, count, make,
                    !choices.events.containsKey(word) && spelled == null && guess != null,
                    spelled != null && (choices.events[word] == null || choices.events[word] == spelled),
                )
            }
    }

    /** Notes about the opened table and about the event words. */
    private fun notes(note: Opened, raw: RawProblems?): List<Message> = buildList {
        note.tableNotes.forEach {
            // At most 20 rows are named, while the count gives the full number.
            add(message("import.note.${it.kind.id}", "column" to it.column, "rows" to it.rows.take(20), "count" to it.rows.size))
        }
        // The other decimal mark is suggested when its marks outnumber the numbers read
        val (numbers, marks) = note.numbersAndOtherMarks
        if (marks > numbers)
            add(
                message(
                    "import.note.other_decimal_mark",
                    "count" to marks,
                    "decimal" to DecimalMark.entries.first { it !== note.settings.decimal }.id,
                ),
            )
        if ((raw?.events ?: emptyList()).any { it.isGuess })
            add(message("import.note.events_are_a_guess"))
    }

    /** Notes a group with repeated subjects, unless n was said to be written or repeated measures. */
    private fun aboutN(reading: Resolution, choices: ImportChoices, uses: Map<String, ColumnUse>): List<Message> {
        val columns = reading.data as? FigureData.Columns ?: return emptyList()
        // Only the first group with repeated subjects is noted, naming its first subject.
        val resolved = columns.groups?.firstOrNull { it.repeatedSubjects.isNotEmpty() } ?: return emptyList()
        return if (choices.nIs is NUnit.Written || choices.nIs?.isRepeatedMeasure == true) emptyList()
        else listOf(
            message(
                "import.note.subject_repeated",
                "column" to uses.entries.first { it.value.role === ColumnRole.Subject }.key,
                "subject" to resolved.repeatedSubjects.first(),
                "group" to resolved.category.name,
            ),
        )
    }

    companion object {
        /**
         * Panels is never offered as a shape.
         */
        val KINDS = FigureKind.entries - FigureKind.Panels

        /** The required parts of the shape that have too few columns given to them. */
        fun missingParts(shape: TableShape, uses: Map<String, ColumnUse>): List<ColumnRole> =
            Parts.of(shape.kind, shape.layout).required.filter { part ->
                // OneCondition needs two columns, every other part one
                uses.values.count { it.role === part } < (if (part === ColumnRole.OneCondition) 2 else 1)
            }
    }

    /**
     * Any change to one of these settings reopens the source.
     */
    private data class ReadingKey(val encoding: TextEncoding?, val delimiter: Delimiter?, val decimal: DecimalMark?, val headerRow: Int?, val sheet: String?)

    private data class RawKey(val opened: Opened, val shape: TableShape, val uses: Map<String, ColumnUse>, val events: Map<String, Boolean>)
}
