/*
 * Turns one analysed figure into a list of titled tables, each a header row over rows of typed
 * cells that are text, numbers or empty. The `tables` function builds a `Tables` and calls
 * `all()`. `all()` joins the sections in a fixed order: raw values, centres with error bars,
 * quartiles, fitted parameters, tests with their comparisons, and cells left out. A section with
 * nothing to show returns null or an empty list and is dropped. Every section reads the same
 * recipe, computed results and header names, which are fixed when the object is built.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.XyView

/**
 * The data of one figure as tables: the values, the centres and quartiles, the fitted curves,
 * the tests and what was left out.
 */
internal fun tables(
    figure: AnalysedFigure,
): List<Table> = Tables(figure).all()

/**
 * Holds the figure and values read from it once; each section method only reads this state, so the
 * methods can run in any order.
 */
internal class Tables(private val figure: AnalysedFigure) {

    private val recipe: Recipe = figure.recipe
    private val computed: Computed = figure.computed
    // Building a `Tables` throws when the recipe has no data, so only figures made from data can
    // be tabulated.
    private val columns = recipe.data!!.columns

    // Plain text of the axis names and the column names, for the headers.
    private val y: String = figure.names.y?.let(LabelMarkup::plain) ?: "Value"
    // Headers fall back to fixed words when the figure has no axis name or the data has no group
    // or condition column.
    private val x: String = figure.names.x?.let(LabelMarkup::plain) ?: "x"
    private val group: String = columns.group ?: "Group"
    private val condition: String = columns.condition ?: "Condition"

    // Looks the raw name up in the figure's names and strips its markup, so cells hold the
    // displayed name as plain text.
    private fun name(name: String): Xlsx.Text = Xlsx.Text(LabelMarkup.plain(figure.names.of(name)))
    // A place's group wins over its condition; a place with neither gives an empty cell rather
    // than a blank string.
    private fun name(place: Place): Xlsx = (place.group ?: place.condition)?.let(::name) ?: Xlsx.Empty
    // A null becomes an empty cell, so a missing value leaves a gap in the sheet rather than a
    // zero.
    private fun number(value: Double?): Xlsx = value?.let { Xlsx.Number(it) } ?: Xlsx.Empty
    private fun number(value: Int): Xlsx = Xlsx.Number(value.toDouble())

    // Centres, quartiles and left-out cells may each be absent, and fits and statistics may be
    // empty, so the list holds at least the values table and otherwise varies per figure.
    fun all(): List<Table> =
        values() + listOfNotNull(centres(), quartiles()) + fits() + statistics() + listOfNotNull(leftOut())

    /** What went in, in the shape it went in. */
    private fun values(): List<Table> = when (val data = figure.data) {
        is FigureData.Columns -> {
            // With subjects, one row per value; without, one column per group.
            val table =
                if (data.groups.any { it.subjects != null }) {
                    // Long format: one row per value, with the subject taken from the same index
                    // as the value within its group.
                    Table(
                        title = "Values",
                        headers = listOf(group, columns.subject!!, y),
                        rows =
                            data.groups.flatMap { g ->
                                g.values.mapIndexed { i, v ->
                                    listOf(name(g.category.name), Xlsx.Text(g.subjects!![i]), Xlsx.Number(v.value))
                                }
                            },
                    )
                } else {
                    // Wide format: one column per group and as many rows as the longest group. For
                    // example, groups of 3 and 5 values give 5 rows, and the first column is empty
                    // in rows 4 and 5.
                    Table(
                        title = "Values: $y",
                        headers = data.groups.map { LabelMarkup.plain(it.category.markup) },
                        rows =
                            (0 until data.groups.maxOf { it.values.size }).map { i ->
                                data.groups.map { number(it.values.getOrNull(i)?.value) }
                            },
                    )
                }
            listOf(table)
        }
        is FigureData.Paired -> {
            // Falls back to "Subject" when the data names no subject column.
            val subject = columns.subject ?: "Subject"
            // One row per subject. An unnamed subject gets its 1-based position as a number, and a
            // null value for a condition leaves that cell empty.
            listOf(
                Table(
                    title = "Values: $y",
                    headers = listOf(subject) + data.conditions.map { LabelMarkup.plain(it.markup) },
                    rows =
                        data.subjects.mapIndexed { i, s ->
                            listOf(
                                s.name?.let(Xlsx::Text) ?: number(i + 1),
                            ) + s.values.map { number(it?.value) }
                        },
                ),
            )
        }
        is FigureData.Curves ->
            listOf(
                run {
                    // The group column appears only if at least one series has a category;
                    // otherwise each row holds just the x and y values.
                    val named = data.series.any { it.category != null }
                    // Zipping pairs x and y by position and stops at the shorter list.
                    Table(
                        title = "Values",
                        headers = listOfNotNull(if (named) group else null, x, y),
                        rows =
                            data.series.flatMap { series ->
                                series.x.zip(series.y) { px, py ->
                                    listOfNotNull(
                                        if (named) name(series.category!!.name) else null,
                                        Xlsx.Number(px),
                                        Xlsx.Number(py),
                                    )
                                }
                            },
                    )
                },
            )
        is FigureData.Survival -> {
            // Survival data must have computed curves; the table lists the curves' steps, not the
            // raw times.
            val curves = computed.survival!!
            listOf(
                run {
                    val named = data.groups.any { it.category != null }
                    // The band headers carry the confidence level that the curves were computed
                    // with.
                    val level = LegendText.level(curves.confidence)
                    Table(
                        title = "Kaplan–Meier curves",
                        headers =
                            listOfNotNull(
                                if (named) group else null,
                                x,
                                "At risk",
                                "Events",
                                "Censored",
                                "Survival",
                                "$level band, low",
                                "$level band, high",
                            ),
                        rows =
                            curves.curves.flatMap { c ->
                                c.steps.map { s ->
                                    listOfNotNull(
                                        if (named) name(c.group) else null,
                                        Xlsx.Number(s.time),
                                        number(s.nRisk),
                                        number(s.nEvent),
                                        number(s.nCensor),
                                        Xlsx.Number(s.surv),
                                        number(s.lower),
                                        number(s.upper),
                                    )
                                }
                            },
                    )
                },
            )
        }
        is FigureData.TwoFactors ->
            listOf(
                Table(
                    title = "Values",
                    headers = listOf(condition, group, y),
                    rows =
                        data.conditions.withIndex().flatMap { (c, conditionCat) ->
                            data.groups.withIndex().flatMap { (g, groupCat) ->
                                data.cells[g][c].map {
                                    // Rows run condition by condition and, within each, group by
                                    // group; the cells are indexed by group first, then condition.
                                    listOf(name(conditionCat.name), name(groupCat.name), Xlsx.Number(it.value))
                                }
                            }
                        },
                ),
            )
    }

    /** What the figure shows. */
    private fun centres(): Table? {
        // Only cells that have a centre are listed; if none do, the table is omitted.
        val cells = computed.cells.filter { it.centre != null }
        if (cells.isEmpty()) return null
        // A dose–response figure that shows its points gets no centres table.
        if (recipe.kind == FigureKind.DoseResponse && recipe.style.showPoints) return null

        // An x column is added for dose–response figures and for XY figures in the time-course
        // view, since their cells sit at x positions.
        val hasX = recipe.kind == FigureKind.DoseResponse || (recipe.kind == FigureKind.Xy && recipe.style.view == XyView.TimeCourse)
        val twoFactors = figure.data is FigureData.TwoFactors
        val named = cells.any { it.place.group != null || it.place.condition != null }
        val hasLow = cells.any { it.centre!!.low != null }

        // The error id appears in the title only when some cell has a low end. With no error bars
        // the title names the centre alone.
        val error = if (hasLow) ", ${recipe.summary.error.id}" else ""
        val title = "Centres and error bars (${recipe.summary.center.id}$error)"

        val headers =
            (
                if (twoFactors) {
                    listOf(condition, group)
                } else {
                    // One name column, headed "Condition" for paired data and with the group
                    // header otherwise. It is left out when no cell has a group or a condition.
                    listOfNotNull(if (!named) null else if (figure.data is FigureData.Paired) "Condition" else group)
                }
            ) +
                listOfNotNull(if (hasX) x else null) +
                listOf("n", "Centre", "Error bar, low end", "Error bar, high end")

        val rows =
            cells.map { c ->
                val placeCells: List<Xlsx> =
                    if (twoFactors) {
                        // In two-factor data every cell must have both a condition and a group, or
                        // this throws.
                        listOf(name(c.place.condition!!), name(c.place.group!!))
                    } else if (named) {
                        listOf(name(c.place))
                    } else {
                        emptyList()
                    }
                placeCells + listOfNotNull(if (hasX) number(c.x) else null) +
                    listOf(
                        number(c.n),
                        number(c.centre!!.center),
                        number(c.centre.low),
                        number(c.centre.high),
                    )
            }
        return Table(title, headers, rows)
    }

    /** What a box and a violin show, which no centre and error bar does. */
    private fun quartiles(): Table? {
        // Only box and violin figures get quartiles.
        if (recipe.kind != FigureKind.BoxViolin) return null
        return Table(
            title = "Quartiles (type 7)",
            headers = listOf(group, "n", "Minimum", "First quartile", "Median", "Third quartile", "Maximum"),
            rows =
                computed.cells.map { c ->
                    val s = c.summary
                    // A cell without a summary still shows its name and n, with its five
                    // statistics left empty.
                    listOf(name(c.place), number(c.n), number(s?.min), number(s?.q1), number(s?.median), number(s?.q3), number(s?.max))
                },
        )
    }

    // All fits are collected into one table, with each parameter on its own row, labelled by
    // series.
    private fun fits(): List<Table> {
        val rows =
            computed.fits.flatMap { f ->
                val series = f.series?.let(::name) ?: Xlsx.Empty

                // Rows without an interval, such as R² or the logistic Hill slope, leave the low
                // and high cells empty by default.
                fun fitRow(
                    parameter: String,
                    value: Double,
                    se: Double?,
                    low: Double? = null,
                    high: Double? = null,
                ): List<Xlsx> =
                    listOf(series, Xlsx.Text(parameter), Xlsx.Number(value), number(se), number(low), number(high))

                // A straight line gives three rows, a line through the origin gives one, and a
                // four-parameter logistic fit gives four.
                when (f) {
                    is FitOutcome.Line -> {
                        val line = f.result
                        listOf(
                            fitRow("Slope", line.slope.estimate, line.slope.se, line.slope.ciLow, line.slope.ciHigh),
                            fitRow("Intercept", line.intercept.estimate, line.intercept.se, line.intercept.ciLow, line.intercept.ciHigh),
                            fitRow("R²", line.rSquared, null),
                        )
                    }
                    is FitOutcome.OriginLine -> {
                        val slope = f.result.slope
                        listOf(fitRow("Slope (through the origin)", slope.estimate, slope.se, slope.ciLow, slope.ciHigh))
                    }
                    is FitOutcome.FourPl -> {
                        val r = f.result
                        listOf(
                            fitRow(if (recipe.fit.reportAs.id == "ic50") "IC50" else "EC50", r.e.estimate, r.e.se, r.eInterval.low, r.eInterval.high),
                            fitRow("Hill slope", -r.b.estimate, r.b.se),
                            fitRow("Top", r.d.estimate, r.d.se),
                            fitRow("Bottom", r.c.estimate, r.c.se),
                        )
                    }
                }
            }
        // With no fits there is no table rather than one with headers only.
        if (rows.isEmpty()) return emptyList()
        // The CI headers use the test recipe's confidence level, which is not necessarily the
        // level the fits were computed at.
        val level = LegendText.level(recipe.test.confidence)
        return listOf(
            Table(
                title = "Fitted curves",
                headers = listOf(group, "Parameter", "Value", "Standard error", "$level CI, low", "$level CI, high"),
                rows = rows,
            ),
        )
    }

    private fun statistics(): List<Table> {
        // Without a computed test, neither the test table nor the comparisons table is made.
        val test = computed.test ?: return emptyList()

        fun statisticsRow(
            what: String,
            statistic: String,
            value: Double?,
            df1: Double?,
            df2: Double?,
            p: Double?,
        ): List<Xlsx> =
            listOf(
                Xlsx.Text(what),
                Xlsx.Text(statistic),
                number(value),
                number(df1),
                number(df2),
                number(p),
            )

        // Appends the series' display name when the test was run per series.
        fun statisticsNamed(what: String, series: String?): String =
            series?.let { "$what, ${LabelMarkup.plain(figure.names.of(it))}" } ?: what

        // Joins the group and condition names with a comma, so a two-factor place reads as "group,
        // condition".
        fun statisticsCell(p: Place): Xlsx.Text =
            Xlsx.Text(listOfNotNull(p.group, p.condition).joinToString(", ") { LabelMarkup.plain(figure.names.of(it)) })

        // Most tests give one row. Two-way ANOVA gives one row per factor plus the interaction. A
        // correlation gives one row per series, and a Pearson series that has a t value gets a
        // second row for it; in that case the r row also shows the P value.
        val rows: List<List<Xlsx>> = when (test) {
            is TestOutcome.T -> listOf(
                statisticsRow(
                    "t-test (${test.result.method}, ${test.result.alternative.id})",
                    "t",
                    test.line.statistic.value,
                    test.result.df,
                    null,
                    test.result.pValue,
                ),
            )

            is TestOutcome.MannWhitney -> listOf(
                statisticsRow(
                    "Mann–Whitney test (${test.result.alternative.id}, ${test.result.method})",
                    "U",
                    test.result.w,
                    null,
                    null,
                    test.result.pValue,
                ),
            )

            is TestOutcome.SignedRank -> listOf(
                statisticsRow(
                    "Wilcoxon signed-rank test (${test.result.alternative.id}, ${test.result.method})",
                    "V",
                    test.result.v,
                    null,
                    null,
                    test.result.pValue,
                ),
            )

            is TestOutcome.OneWay -> listOf(
                statisticsRow(
                    "One-way ANOVA",
                    "F",
                    test.result.statistic,
                    test.result.df1.toDouble(),
                    test.result.df2.toDouble(),
                    test.result.pValue,
                ),
            )

            is TestOutcome.WelchOneWay -> listOf(
                statisticsRow("Welch's one-way ANOVA", "F", test.result.statistic, test.result.df1, test.result.df2, test.result.pValue),
            )

            is TestOutcome.Kruskal -> listOf(
                statisticsRow("Kruskal–Wallis test", "H", test.result.statistic, test.result.df.toDouble(), null, test.result.pValue),
            )

            is TestOutcome.TwoWay -> {
                // Factor a is labelled as the group and factor b as the condition. The interaction
                // row appears only when the result has one, and every row shows the same residual
                // df.
                val result = test.result
                listOfNotNull(
                    group to result.a,
                    condition to result.b,
                    result.interaction?.let { "Interaction" to it },
                ).map { (what, t) ->
                    statisticsRow(
                        "Two-way ANOVA (${result.method}), $what",
                        "F", t.f, t.df.toDouble(), result.residualDf.toDouble(), t.p,
                    )
                }
            }

            is TestOutcome.Pearson -> test.series.flatMap { (series, r) ->
                listOf(
                    statisticsRow(statisticsNamed("Pearson correlation", series), "r", r.r, r.df.toDouble(), null, r.t?.let { r.pValue }),
                ) + listOfNotNull(
                    r.t?.let { statisticsRow(statisticsNamed("Pearson correlation", series), "t", it, r.df.toDouble(), null, r.pValue) },
                )
            }

            is TestOutcome.Spearman -> test.series.map { (series, r) ->
                statisticsRow(
                    statisticsNamed("Spearman correlation (${r.method})", series),
                    "ρ",
                    r.rho,
                    null,
                    null,
                    r.pValue,
                )
            }

            is TestOutcome.LogRank -> listOf(
                statisticsRow(
                    "Log-rank test",
                    "χ²",
                    test.result.chiSquared,
                    test.result.df.toDouble(),
                    null,
                    test.result.pValue,
                ),
            )
        }
        // The Test table is always returned first when a test exists.
        val tests = Table(
            "Test",
            listOf("Test", "Statistic", "Value", "df", "Residual df", "P"),
            rows,
        )
        // A test with no comparison lines gives only the Test table.
        if (test.lines.isEmpty()) return listOf(tests)
        // The comparisons come with the one-way, Kruskal–Wallis or two-way outcome, whichever it is.
        val how: Comparisons? =
            (test as? TestOutcome.OneWay)?.comparisons
                ?: (test as? TestOutcome.Kruskal)?.comparisons
                ?: (test as? TestOutcome.TwoWay)?.comparisons
        // The confidence stored with the comparisons wins; the recipe's level is used only when
        // there are none.
        val confidence = how?.confidence ?: recipe.test.confidence
        val level = LegendText.level(confidence)
        // With no comparisons object, the lines are headed as a single difference. Otherwise the
        // title names the method, the adjustment if there is one, and the family size.
        val title =
            if (how == null) {
                "Difference"
            } else {
                "Comparisons (${listOfNotNull(how.method, how.adjustment).joinToString(", ")}; ${how.family} in a family)"
            }
        // Each comparison row puts the two places, the difference with its interval, and the
        // statistic's name, value and P.
        return listOf(
            tests,
            Table(
                title,
                listOf("Of", "Against", "Difference", "$level CI, low", "$level CI, high", "Statistic", "Value", "P"),
                test.lines.map { l ->
                    listOf(
                        statisticsCell(l.of),
                        statisticsCell(l.against),
                        number(l.difference),
                        number(l.low),
                        number(l.high),
                        Xlsx.Text(l.statistic.name),
                        Xlsx.Number(l.statistic.value),
                        Xlsx.Number(l.p),
                    )
                },
            ),
        )
    }

    /** What the data held and the figure does not show. */
    private fun leftOut(): Table? {
        // Cells from the data that the figure does not show, taken from the analysis results.
        val leftOut = figure.results.leftOut
        if (leftOut.isEmpty()) return null
        // The "Why" cell gives the exclusion reason or, when there is none, the word "missing".
        return Table(
            title = "Not in the figure",
            headers = listOf("Row of the data", "Column", "Value", "Why"),
            rows =
                leftOut.map { cell ->
                    listOf(
                        number(cell.row),
                        Xlsx.Text(cell.column),
                        Xlsx.Text(cell.text),
                        Xlsx.Text(cell.excluded ?: "missing"),
                    )
                },
        )
    }
}
