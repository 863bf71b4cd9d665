/*
 * Turns problems found while reading a delimited file into questions about single values that the
 * user can settle. The companion's split divides problems by kind, and the ones about a value
 * become problems. The rest go to structure. For one problem, view finds its place, looks up any
 * handling already stored in ImportChoices, and lists the handlings to offer. It returns these as
 * an UnclearValue. The counts map lets a question report how many problems share its text.
 */
package com.bradania.bench.workbench

import com.bradania.bench.data.DataProblem
import com.bradania.bench.records.DelimitedText

class RawProblems(
    /** Problems tied to one value in the file. */
    val problems: List<DataProblem>,
    /** Problems with the shape of the file. */
    val structure: List<DataProblem>,
    val events: List<EventWord>,
) {
    /**
     * Every problem must carry a row, or the row!! throws. This set takes each problem's own
     * column, so it does not drop the column for row-wide kinds the way place does.
     */
    val cells: Set<CellPlace> = problems.mapTo(HashSet()) { CellPlace(it.row!!, it.column) }

    /** How many problems share each text. */
    private val counts: Map<String, Int> = problems.groupingBy { it.text }.eachCount()

    /** Where this problem is placed; kinds about a whole row carry no column. */
    fun place(problem: DataProblem): CellPlace {
        // A problem without a row throws here.
        val row = problem.row!!
        // ValueWithoutPlace and SubjectTwice describe a whole row, so their place drops the
        // column.
        val column = if (
            problem.kind == DataProblem.Kind.ValueWithoutPlace ||
            problem.kind == DataProblem.Kind.SubjectTwice
        ) {
            null
        } else {
            problem.column
        }
        return CellPlace(row, column)
    }

    /** The question for one problem, with any handling already chosen. */
    fun view(problem: DataProblem, choices: ImportChoices): UnclearValue {
        val place = place(problem)
        // True when the place has no column, meaning the problem is row-wide.
        val cell = place.column == null
        val event = problem.kind == DataProblem.Kind.UnknownEvent
        val name = DelimitedText.name(problem.text)
        // The first matching branch wins. For example, a word declared missing that is also in
        // leftOut shows CountAsMissing.
        val chosen =
            when {
                // Words already declared missing are matched by name.
                !cell && name in choices.missing.map(DelimitedText::name) && name.isNotEmpty() ->
                    Handling.CountAsMissing
                // The stored boolean picks the handling: true gives Event, false gives Censored.
                event && name in choices.events -> {
                    if (choices.events.getValue(name)) Handling.Event else Handling.Censored
                }
                place in choices.leftOut -> Handling.LeaveOut
                place in choices.toCorrect -> Handling.CorrectTheFile
                else -> null
            }
        val offers =
            buildList {
                // Only unknown-event problems are offered Event and Censored, and those two come
                // first.
                if (event) {
                    add(Offer(Handling.Event))
                    add(Offer(Handling.Censored))
                }
                add(
                    Offer(
                        Handling.CountAsMissing,
                        when {
                            // A row-wide problem gets a message on CountAsMissing, keyed by
                            // whether the subject appears twice.
                            cell ->
                                message(
                                    if (problem.kind == DataProblem.Kind.SubjectTwice) {
                                        "import.cannot.missing_twice"
                                    } else {
                                        "import.cannot.missing_place"
                                    },
                                    "column" to problem.column,
                                )
                            // An empty name also gets a message on CountAsMissing.
                            name.isEmpty() -> message("import.cannot.missing_nothing")
                            else -> null
                        },
                    )
                )
                add(Offer(Handling.LeaveOut))
                add(Offer(Handling.CorrectTheFile))
            }
        // Row-wide problems count once. Otherwise mentions is the number of problems with the same
        // raw text, so three problems reading "x" give 3. The problem must come from problems, or
        // getValue throws.
        return UnclearValue(
            place = place,
            column = problem.column.orEmpty(),
            text = problem.text,
            problem = problem.kind,
            number = problem.number,
            mentions = if (cell) 1 else counts.getValue(problem.text),
            handlings = offers,
            chosen = chosen,
            reason = choices.leftOut[place]?.reason,
        )
    }

    /**
     * Problems of a kind outside BY_VALUE land in the second list of split.
     */
    companion object {
        /** Kinds of problem that are about a value in the file. */
        private val BY_VALUE =
            setOf(
                DataProblem.Kind.NotANumber,
                DataProblem.Kind.ValueWithoutPlace,
                DataProblem.Kind.UnknownEvent,
                DataProblem.Kind.SubjectTwice,
            )

        /** Splits problems into those about a value and the rest. */
        fun split(problems: List<DataProblem>): Pair<List<DataProblem>, List<DataProblem>> =
            problems.partition { it.kind in BY_VALUE }
    }
}
