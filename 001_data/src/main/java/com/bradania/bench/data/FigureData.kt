package com.bradania.bench.data

/**
 * The shaped payload of one figure — what a builder consumes. A builder pattern-matches on
 * the variant it needs.
 */
sealed interface FigureData {
    /** The cells that were used, in sheet order. */
    val values: List<Value>

    /** Everything that was excluded, and why. */
    val leftOut: List<LeftOut>

    /** The decimals numbers are written out to. */
    val decimals: Int

    /** How many cells were left out as missing. */
    val missing: Int get() = leftOut.count { it.reason == LeftOutReason.Missing }

    /** How many cells were left out as excluded, per reason. */
    val excluded: Map<String, Int>
        get() = leftOut.mapNotNull { (it.reason as? LeftOutReason.Excluded)?.reason }
            .groupingBy { it }.eachCount()

    /**
     * One measurement column per category.
     */
    data class Columns(
        val groups: List<Group>,
        override val leftOut: List<LeftOut>,
        override val decimals: Int,
    ) : FigureData {

        // Group order is kept, so flat() can pair each number with its group name by position.
        override val values: List<Value> get() = groups.flatMap { it.values }

        /** The values and their groups' names, flat and position-for-position, for anything
         * that wants every observation at once. */
        fun flat(): Pair<DoubleArray, List<String>> =
            values.numbers() to groups.flatMap { g -> g.values.map { g.category.name } }

        data class Group(
            val category: Category,
            val values: List<Value>,
            /** One per measurement, or null if there are none. */
            val subjects: List<String>?,
        ) {
            val numbers: DoubleArray get() = values.numbers()

            /** The subjects that stand behind more than one measurement. */
            val repeatedSubjects: List<String>
                get() = (subjects ?: emptyList())
                    .groupingBy { it }.eachCount().filter { it.value > 1 }.keys
                    .toList()
        }
    }

    /**
     * Repeated measures: each subject is one row.
     *
     * A subject that is missing any of its values is not part of [complete].
     */
    data class Paired(
        val conditions: List<Category>,
        val subjects: List<Subject>,
        override val leftOut: List<LeftOut>,
        override val decimals: Int,
    ) : FigureData {

        /**
         * Unlike complete, this keeps the present values of incomplete subjects and drops only the
         * nulls.
         */
        override val values: List<Value>
            get() = subjects.flatMap { s -> s.values.filterNotNull() }

        /** Only the subjects that have a value for ALL conditions. */
        val complete: List<Subject> get() = subjects.filter { it.isComplete }

        /** Subjects with at least one missing value. */
        val incomplete: List<Subject> get() = subjects.filter { !it.isComplete }

        /**
         * Only complete subjects are read, so the non-null assertion cannot fail, and the arrays
         * for different conditions line up subject by subject. The condition index must be below
         * each subject's values size.
         */
        fun numbers(condition: Int): DoubleArray = complete.map { it.values[condition]!! }.numbers()

        data class Subject(
            val name: String?,
            /** Row in the source sheet. */
            val row: Int,
            /** Null where the subject has no value for this condition. */
            val values: List<Value?>,
        ) {
            // A subject with an empty values list counts as complete.
            val isComplete: Boolean get() = values.all { it != null }
        }
    }

    /**
     * Two independent variables: replicate values per group and condition.
     */
    data class TwoFactors(
        val groups: List<Category>,
        val conditions: List<Category>,
        /** [group][condition][replicate]. */
        val cells: List<List<List<Value>>>,
        override val leftOut: List<LeftOut>,
        override val decimals: Int,
    ) : FigureData {

        /**
         * Group-major, then condition, then replicate. The factor lists in flat() depend on this
         * order.
         */
        override val values: List<Value> get() = cells.flatten().flatten()

        /** The numbers with their group and condition factors, flattened in the same order. */
        fun flat(): Triple<DoubleArray, List<String>, List<String>> {
            val points = values
            // All three are built in the same group, condition, replicate order as values, so
            // index i refers to one replicate everywhere. With groups A and B, conditions X and Y
            // and two replicates per cell, there are 8 entries, and the first two are A/X.
            return Triple(
                points.numbers(),
                cells.flatMapIndexed { g, row -> row.flatMap { cell -> cell.map { groups[g].name } } },
                cells.flatMap { row -> row.flatMapIndexed { c, cell -> cell.map { conditions[c].name } } },
            )
        }
    }

    /**
     * A dose–response curve: a series of x values, each with the replicate responses measured
     * there.
     */
    data class Curves(
        val series: List<Series>,
        override val leftOut: List<LeftOut>,
        override val decimals: Int,
    ) : FigureData {

        /**
         * Only the responses count as values; the x values are not included.
         */
        override val values: List<Value> get() = series.flatMap { s -> s.points.flatMap { it.y } }

        /**
         * A point knows its own x and holds the responses measured there.
         */
        data class Point(
            val x: Value,
            val y: List<Value>,
            /** The dose at this point; defaults to the value of x. */
            val dose: Double = x.value,
        )

        /**
         * x, y and doses are parallel, one entry per response. byX merges points with equal x and
         * keeps the first point's x and dose.
         */
        data class Series(
            val category: Category?,
            val points: List<Point>,
        ) {
            /** Flattened to one entry per response. */
            val x: DoubleArray
                get() = points.flatMap { p -> p.y.map { p.x.value } }.toDoubleArray()
            val y: DoubleArray
                get() = points.flatMap { it.y }.numbers()

            val doses: DoubleArray
                get() = points.flatMap { p -> p.y.map { p.dose } }.toDoubleArray()

            /** One point per distinct x, sorted by x, holding all responses measured at it. */
            fun byX(): List<Point> =
                points.groupBy { it.x.value }.toSortedMap().values
                    .map { rs -> Point(rs.first().x, rs.flatMap { it.y }, rs.first().dose) }
        }
    }

    /**
     * Events and censored times, per group.
     *
     * [status] is 1 for an event, 0 for anything else.
     */
    data class Survival(
        val groups: List<Group>,
        override val leftOut: List<LeftOut>,
        override val decimals: Int,
    ) : FigureData {

        /**
         * Only the times are values, so status does not take part in leftOut-based counts.
         */
        override val values: List<Value> get() = groups.flatMap { g -> g.subjects.map { it.time } }

        val times: DoubleArray get() = values.numbers()

        /**
         * Parallel to times: same group order, one entry per subject.
         */
        val status: DoubleArray
            get() = groups.flatMap { g -> g.subjects.map { if (it.isEvent) 1.0 else 0.0 } }.toDoubleArray()

        /** Parallel to [times] and [status]: the group's name per subject, empty without a category. */
        val names: List<String> get() = groups.flatMap { g -> g.subjects.map { g.category?.name ?: "" } }

        data class Group(
            val category: Category?,
            val subjects: List<Subject>,
        )

        data class Subject(
            val time: Value,
            val isEvent: Boolean,
            /** The event as written in the sheet. */
            val eventText: String,
        )
    }

    companion object {
        /**
         * Reads each value in list order; an empty list gives an empty array.
         */
        internal fun List<Value>.numbers(): DoubleArray = DoubleArray(size) { this[it].value }
    }
}
