/*
 * Builds the paint-ready figure spec for an analysed figure by choosing one builder from the shape
 * of its data and the recipe's kind and view. Axes, group colours and the colouring mode are
 * resolved once as fields, then each builder pairs the data's groups or series with the computed
 * cells, fits, tests and brackets. While building, the builders, drawn and marks append notices to
 * one shared list. Drawing.of therefore calls spec() before reading that list, and removes
 * duplicate notices. texts lists every string a finished spec prints, and request and palette turn
 * recipe style into painting options.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.plot.figure.AxisSpec
import com.bradania.bench.plot.figure.BandPoint
import com.bradania.bench.plot.figure.BoxGroup
import com.bradania.bench.plot.figure.BoxShape
import com.bradania.bench.plot.figure.BoxViolinSpec
import com.bradania.bench.plot.figure.Bracket
import com.bradania.bench.plot.figure.CellBracket
import com.bradania.bench.plot.figure.CellKey
import com.bradania.bench.plot.figure.CenterAndError
import com.bradania.bench.plot.figure.ColorBy
import com.bradania.bench.plot.figure.ColumnScatterSpec
import com.bradania.bench.plot.figure.CurvePlaces
import com.bradania.bench.plot.figure.DosePoint
import com.bradania.bench.plot.figure.DoseResponseSpec
import com.bradania.bench.plot.figure.DoseSeries
import com.bradania.bench.plot.figure.Ec50Mark
import com.bradania.bench.plot.figure.FigureSpec
import com.bradania.bench.plot.figure.FittedCurve
import com.bradania.bench.plot.figure.GroupPoints
import com.bradania.bench.plot.figure.GroupedCell
import com.bradania.bench.plot.figure.GroupedCondition
import com.bradania.bench.plot.figure.GroupedSeries
import com.bradania.bench.plot.figure.GroupedSpec
import com.bradania.bench.plot.figure.PairedCondition
import com.bradania.bench.plot.figure.PairedSpec
import com.bradania.bench.plot.figure.PairedSubject
import com.bradania.bench.plot.figure.Quartiles
import com.bradania.bench.plot.figure.ScatterGroup
import com.bradania.bench.plot.figure.SurvivalRow
import com.bradania.bench.plot.figure.SurvivalSeries
import com.bradania.bench.plot.figure.SurvivalSpec
import com.bradania.bench.plot.figure.TimeCourseSpec
import com.bradania.bench.plot.figure.TimePoint
import com.bradania.bench.plot.figure.TimeSeries
import com.bradania.bench.plot.figure.Whiskers
import com.bradania.bench.plot.figure.XyPoint
import com.bradania.bench.plot.figure.XySeries
import com.bradania.bench.plot.figure.XySpec
import com.bradania.bench.plot.preset.StyleRequest
import com.bradania.bench.plot.preset.WidthOption
import com.bradania.bench.plot.scale.ScaleKind
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Palette
import com.bradania.bench.records.AxisScale
import com.bradania.bench.records.Band
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.HalfMaximum
import com.bradania.bench.records.LegendNumbers
import com.bradania.bench.records.RecipeAxis
import com.bradania.bench.records.RecipeStyle
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.XyView
import com.bradania.bench.stats.LinearRegression
import kotlin.math.log10
import kotlin.math.pow

/**
 * Turns an [AnalysedFigure] into the figure spec that is painted: the points, error bars,
 * curves, comparison marks, notes and axes, together with the notices raised on the way.
 */
class Drawing private constructor(
    private val figure: AnalysedFigure,
    private val words: Words,
) {
    /**
     * Shorthands for the parts of the analysed figure that the builders read.
     */
    private val recipe = figure.recipe
    private val style = recipe.style
    private val names = figure.names
    private val computed = figure.computed

    /** The recipe's colours, keyed by group name. */
    private val colors: Map<String, Color> =
        style.colors.mapKeys { DelimitedText.name(it.key) }.mapValues { Color.parse(it.value) }

    /**
     * Filled only while spec() runs. drawn can add the same notice once per bar, which is why of
     * keeps only distinct entries.
     */
    private val notices = mutableListOf<Finding>()

    /**
     * Both axes are fixed at construction: each takes its title from the names, its scale id
     * through ScaleKind.byId, and its limits and tick step from the recipe.
     */
    private val y = axis(style.y, names.y)
    private val x = axis(style.x, names.x)
    /**
     * Only the recipe's Subject value colours by subject; every other value colours by group.
     */
    private val colorBy =
        if (style.colorBy == com.bradania.bench.records.ColorBy.Subject) ColorBy.Subject else ColorBy.Group

    /**
     * Columns data becomes a box/violin figure only for the BoxViolin kind. For curves, the
     * dose-response kind takes precedence over the time-course view, and anything else is a
     * scatter.
     */
    private fun spec(): FigureSpec = when (val data = figure.data) {
        is FigureData.Columns -> if (recipe.kind == FigureKind.BoxViolin) boxes(data) else columns(data)
        is FigureData.Paired -> paired(data)
        is FigureData.Curves -> when {
            // Checked first, so a dose-response recipe with a time-course view still draws doses.
            recipe.kind == FigureKind.DoseResponse -> doses(data)
            style.view == XyView.TimeCourse -> timeCourse(data)
            else -> scatter(data)
        }
        is FigureData.Survival -> survival(data)
        is FigureData.TwoFactors -> grouped(data)
    }

    /**
     * The recipe's axis limits and tick step pass through unchanged; only the scale is looked up
     * by id.
     */
    private fun axis(axis: RecipeAxis, title: String?) =
        AxisSpec(title, ScaleKind.byId(axis.scale.id), axis.min, axis.max, axis.ticksEvery)

    /**
     * Gets an error bar for the current y scale. On a linear axis the centre passes through
     * unchanged. On a logarithmic axis a centre at or below zero draws nothing, and a low end that
     * is not positive is raised to the centre. For example, centre 2, low -1 and high 5 draws 2 to
     * 5 and adds a notice. A null low end is kept as null.
     */
    private fun drawn(centre: Centre?) = when {
        centre == null -> null
        style.y.scale == AxisScale.Linear -> CenterAndError(centre.center, centre.low, centre.high)
        // Dropped silently, with no notice, unlike a low end below zero.
        centre.center <= 0.0 -> null
        centre.low != null && !(centre.low > 0.0) -> {
            // A logarithmic axis cannot show the part of a bar at or below zero, so only the
            // upper half is drawn.
            notices += Finding.notice(
                figure.name, "error_bar_below_log_axis",
                "An error bar reaches zero or below, which a logarithmic axis does not have; only its upper half is drawn.",
                "style.axis.y.scale",
            )
            // The low end equals the centre, so only the part above the centre shows.
            CenterAndError(centre.center, centre.center, centre.high)
        }
        else -> CenterAndError(centre.center, centre.low, centre.high)
    }

    /**
     * A group is keyed by its category name and labelled with its markup. Its colour is null when
     * the recipe names no colour for it.
     */
    private fun points(group: FigureData.Columns.Group) = GroupPoints(
        key = group.category.name,
        label = group.category.markup,
        values = group.numbers.toList(),
        subjects = group.subjects,
        color = colors[group.category.name],
    )

    /**
     * A series without a category uses ONLY as both its key and its label.
     */
    private fun key(series: FigureData.Curves.Series) = series.category?.name ?: ONLY

    private fun label(series: FigureData.Curves.Series) = series.category?.markup ?: ONLY

    /**
     * With a series name, the text is wrapped by the "figure.named" message, which adds the
     * display name.
     */
    private fun note(series: String?, text: String): String =
        if (series == null) text else words.say("figure.named", "name" to names.of(series), "text" to text)

    /**
     * Returns no notes when notes are hidden. Correlations give one note per series: Pearson's p
     * mark appears only when its t is present, and a null mark is dropped. The overall tests give
     * at most one note, and any other outcome gives none.
     */
    private fun notes(test: TestOutcome?): List<String> {
        if (!style.showNotes) return emptyList()
        return when (test) {
            is TestOutcome.Pearson -> test.series.map { (series, r) ->
                note(
                    series,
                    listOfNotNull(
                        "*r* = ${LegendNumbers.correlation(r.r)}",
                        if (r.t == null) null else mark(r.pValue, recipe.test.show),
                    ).joinToString(", "),
                )
            }
            is TestOutcome.Spearman -> test.series.map { (series, r) ->
                note(
                    series,
                    listOfNotNull(
                        "ρ = ${LegendNumbers.correlation(r.rho)}",
                        mark(r.pValue, recipe.test.show),
                    ).joinToString(", "),
                )
            }
            is TestOutcome.LogRank -> overall("figure.log_rank", test.result.pValue)
            is TestOutcome.OneWay -> overall("figure.anova", test.result.pValue)
            is TestOutcome.WelchOneWay -> overall("figure.welch_anova", test.result.pValue)
            is TestOutcome.Kruskal -> overall("figure.kruskal", test.result.pValue)
            else -> emptyList()
        }
    }

    /** The one note of a test over all groups, when the figure carries a note of its p. */
    private fun overall(key: String, p: Double): List<String> =
        if (!figure.hasNoteOfP) {
            // A figure without a note of its p gets no overall note, even when notes are shown.
            emptyList()
        } else {
            // When mark gives null, the list is empty. With stars shown, the message key gains a
            // ".stars" suffix.
            listOfNotNull(
                mark(p, recipe.test.show)?.let {
                    words.say(if (recipe.test.show == TestMark.Stars) "$key.stars" else key, "mark" to it)
                },
            )
        }

    /** On a logarithmic axis, a band edge at or below zero is held at the floor. */
    private fun edge(log: Boolean, floor: Double, value: Double) = if (!(value > 0.0) && log) floor else value

    /**
     * One mark per bracket of the figure, labelled with its p mark. With more than
     * [MOST_BRACKETS] comparisons a notice says they have no marks.
     */
    private fun <T> marks(make: (ComparisonLine, String) -> T): List<T> {
        // An absent test counts as zero comparison lines.
        val lines = computed.test?.lines.orEmpty()

        // The notice appears only when marks are shown at all. For example, 16 lines with
        // MOST_BRACKETS at 15 adds it, while 15 lines do not.
        if (recipe.test.show != TestMark.None && lines.size > MOST_BRACKETS) {
            val count = lines.size
            notices += Finding.notice(
                figure.name, "too_many_comparisons",
                "${count} comparisons are more than can be shown over the figure, so they have no marks; they are in the legend. " +
                    "Fewer: test.compare vs_control, pairs, within_condition or within_group.",
                "test.compare",
                values = mapOf("count" to count.toString(), "limit" to MOST_BRACKETS.toString()),
            )
        }

        // The brackets come from figure.brackets, not from the lines counted above. The call
        // expects mark to give a label for every bracket's p.
        return figure.brackets.map { make(it, mark(it.p, recipe.test.show)!!) }
    }

    /**
     * Each end names its group or, failing that, its condition, so every place needs one of the
     * two.
     */
    private fun brackets() = marks { line, mark ->
        Bracket(line.against.group ?: line.against.condition!!, line.of.group ?: line.of.condition!!, mark)
    }

    private fun columns(data: FigureData.Columns): ColumnScatterSpec {
        // zip pairs groups and cells by position and stops at the shorter list. An error bar is
        // kept when n exceeds one, when bars are drawn, or when points are hidden. For example, n
        // = 1 with points shown and no bar gives no error bar.
        val groups = data.groups.zip(computed.cells) { group, cell ->
            // A single value shown as a point gets no error bar.
            val error = if (cell.n > 1 || style.bar || !style.showPoints) drawn(cell.centre) else null
            ScatterGroup(points(group), error)
        }

        return ColumnScatterSpec(
            groups = groups,
            title = recipe.title,
            yAxis = y,
            xTitle = names.x,
            showPoints = style.showPoints,
            bar = style.bar,
            colorBy = colorBy,
            brackets = brackets(),
            notes = notes(computed.test),
        )
    }

    /**
     * A cell without a summary gives a group without quartiles.
     */
    private fun boxes(data: FigureData.Columns): BoxViolinSpec {
        val groups = data.groups.zip(computed.cells) { group, cell ->
            BoxGroup(
                points = points(group),
                quartiles = cell.summary?.let { Quartiles(it.q1, it.median, it.q3) },
            )
        }
        return BoxViolinSpec(
            groups = groups,
            title = recipe.title,
            yAxis = y,
            xTitle = names.x,
            shape = BoxShape.byId(style.shape.id),
            whiskers = Whiskers.byId(style.whiskers.id),
            showPoints = style.showPoints,
            colorBy = colorBy,
            brackets = brackets(),
            notes = notes(computed.test),
        )
    }

    private fun paired(data: FigureData.Paired): PairedSpec {
        // A condition gets its centre bar only when it has more than one value, whatever the bar
        // or point style.
        val conditions = data.conditions.zip(computed.cells) { condition, cell ->
            PairedCondition(condition.name, condition.markup, drawn(cell.centre.takeIf { cell.n > 1 }), colors[condition.name])
        }
        // An unnamed subject is keyed by its 1-based position when the recipe has no subject
        // column, so the third one is "3". When there is a subject column, the key is "?" followed
        // by its row.
        val subjects = data.subjects.mapIndexed { i, s ->
            PairedSubject(
                key = s.name ?: if (recipe.data!!.columns.subject == null) "${i + 1}" else "?${s.row}",
                values = s.values.map { it?.value },
            )
        }
        // Built by position, and with no notes, unlike the column figures.
        return PairedSpec(conditions, subjects, recipe.title, y, names.x, style.showPoints, colorBy, brackets())
    }

    private fun grouped(data: FigureData.TwoFactors): GroupedSpec {
        val conditions = data.conditions.map { GroupedCondition(it.name, it.markup) }
        // The cells are laid out group by group: with 3 conditions, group 1 and condition 2 read
        // cell 1·3+2 = 5.
        val series = data.groups.mapIndexed { g, group ->
            val cells = data.conditions.indices.map { c ->
                val cell = computed.cells[g * data.conditions.size + c]
                // An empty cell draws nothing; a single value shown as a point gets no error bar.
                cell.takeIf { it.n != 0 }?.let {
                    // The same error-bar rule as for columns; the raw values come from data.cells
                    // at the same group and condition.
                    val error = if (it.n > 1 || style.bar || !style.showPoints) drawn(it.centre) else null
                    GroupedCell(data.cells[g][c].map { value -> value.value }, error)
                }
            }
            GroupedSeries(group.name, group.markup, cells, colors[group.name])
        }
        return GroupedSpec(
            conditions = conditions,
            groups = series,
            title = recipe.title,
            yAxis = y,
            xTitle = names.x,
            showPoints = style.showPoints,
            bar = style.bar,
            brackets = marks { line, mark -> CellBracket(line.against.key(), line.of.key(), mark) },
        )
    }

    /**
     * Needs both the condition and the group, since a grouped bracket joins two cells.
     */
    private fun Place.key() = CellKey(condition!!, group!!)

    private fun scatter(data: FigureData.Curves): XySpec {
        val series = data.series.map { s ->
            val fit = computed.fits.firstOrNull { it.series == s.category?.name }
            XySeries(
                key = key(s),
                label = label(s),
                points = s.x.toList().zip(s.y.toList()) { a, b -> XyPoint(a, b) },
                fit = fit?.let { line(it, s) },
                color = s.category?.let { colors[it.name] },
            )
        }
        return XySpec(series, recipe.title, x, y, style.showPoints, notes(computed.test))
    }

    /**
     * The fitted line across the range of the series' x values, with the chosen band.
     * Null for a four-parameter fit, or when fewer than two places can be drawn.
     */
    private fun line(fit: FitOutcome, s: FigureData.Curves.Series): FittedCurve? {
        val from = s.x.min()
        val to = s.x.max()

        // The places are spread evenly on the scale the x axis is drawn in.
        val at = (if (style.x.scale != AxisScale.Linear && from > 0) CurvePlaces.evenlyLog(from, to) else CurvePlaces.evenly(from, to))
            .toDoubleArray()

        // Straight and through-origin lines share the same band calculation, while a
        // four-parameter fit returns before any places are made.
        val places = when (fit) {
            is FitOutcome.Line -> LinearRegression.bands(fit.result, at)
            is FitOutcome.OriginLine -> LinearRegression.bands(fit.result, at)
            is FitOutcome.FourPl -> return null
        }

        // A logarithmic y axis keeps only the places where the line is above zero.
        val log = style.y.scale != AxisScale.Linear
        // Kept on any non-linear y scale, not only on a logarithmic one.
        val shown = if (log) places.filter { it.fit > 0 } else places

        // A single place cannot make a line, so the whole fit is left out.
        if (shown.size < 2) return null

        // On a logarithmic axis, band edges at or below zero are held at the lowest positive
        // fitted or measured value.
        val floor = if (log) minOf(shown.minOf { it.fit }, s.y.filter { it > 0 }.minOrNull() ?: Double.MAX_VALUE) else Double.NEGATIVE_INFINITY

        // Example of the floor on a log axis: fitted values 0.5 and 2 with smallest positive
        // measurement 0.3 give a floor of 0.3, so a confidence low of -0.1 is drawn at 0.3. Upper
        // edges are never changed, and on a linear axis edge returns every value unchanged.
        return FittedCurve(
            points = shown.map { XyPoint(it.x, it.fit) },
            // The confidence band bounds the line; the prediction band bounds single measurements.
            confidence = if (style.band == Band.Confidence)
                shown.map { place -> BandPoint(place.x, edge(log, floor, place.confLow), place.confHigh) } else emptyList(),
            prediction = if (style.band == Band.Prediction)
                shown.map { place -> BandPoint(place.x, edge(log, floor, place.predLow), place.predHigh) } else emptyList(),
        )
    }

    private fun timeCourse(data: FigureData.Curves): TimeCourseSpec {
        // Gives one point per distinct x, carrying its raw y values and the error bar of the
        // matching computed cell.
        val series = data.series.map { s ->
            TimeSeries(
                key = key(s),
                label = label(s),
                points = s.byX().map { t ->
                    TimePoint(t.x.value, drawn(cell(s, t.x.value).centre), t.y.map { it.value })
                },
                color = s.category?.let { colors[it.name] },
            )
        }
        return TimeCourseSpec(series, recipe.title, x, y, style.showPoints, notes(computed.test))
    }

    /**
     * Matches on the category name and on exact equality of x. first throws when no cell matches,
     * so every series and x pair needs a cell.
     */
    private fun cell(s: FigureData.Curves.Series, x: Double) =
        computed.cells.first { it.place.group == s.category?.name && it.x == x }

    private fun doses(data: FigureData.Curves): DoseResponseSpec {
        // When doses are stored as log10, the fit is evaluated at 10 raised to each place, and the
        // EC50 is moved back to log10.
        val isLog = recipe.data!!.doseIsLog
        val log = style.x.scale != AxisScale.Linear
        // Only four-parameter fits are drawn here; other fit outcomes are ignored.
        val fits = computed.fits.filterIsInstance<FitOutcome.FourPl>()

        val series = data.series.map { s ->
            val found = fits.firstOrNull { it.series == s.category?.name }
            // A series without a matching fit still shows its points but gets no curve, EC50 mark
            // or zero-dose value.
            val fit = found?.result

            // Doses a logarithmic axis cannot show are left out of the curve's range.
            val xs = s.x.toList().filter { !log || it > 0.0 }
            // A curve needs a fit and at least two different usable doses; a single dose, repeated
            // or not, leaves no places.
            val at = if (fit != null && xs.size > 0 && xs.min() != xs.max()) {
                (if (log) CurvePlaces.evenlyLog(xs.min(), xs.max()) else CurvePlaces.evenly(xs.min(), xs.max()))
            } else {
                emptyList()
            }

            // Per-dose error bars are drawn only when individual points are hidden.
            DoseSeries(
                key = key(s),
                label = label(s),
                points = s.byX().map { dose ->
                    DosePoint(dose.x.value, dose.y.map { it.value },
                        if (style.showPoints) null else drawn(cell(s, dose.x.value).centre))
                },
                fit = if (fit != null && at.isNotEmpty()) {
                    // For example, with log doses the place 2 is evaluated at dose 100, while
                    // linear doses are evaluated as they are.
                    FittedCurve(at.map { XyPoint(it, fit.at(if (isLog) 10.0.pow(it) else it)) })
                } else {
                    null
                },
                // A zero dose has no place on a logarithmic axis, so the fitted response
                // there is passed on separately.
                fitAtZero = if (fit != null && log && s.x.any { it == 0.0 }) fit.at(0.0) else null,
                ec50 = fit?.takeUnless { found!!.ec50OutsideDoses }?.let {
                    // The mark is left out when the fit's EC50 lies outside the doses. Its height
                    // is the fitted response at the estimate.
                    Ec50Mark(if (isLog) log10(it.e.estimate) else it.e.estimate, it.at(it.e.estimate))
                },
                color = s.category?.let { colors[it.name] },
            )
        }

        // Only the recipe's IC50 setting changes the label; any other setting reads EC₅₀.
        val halfMaximum = if (recipe.fit.reportAs == HalfMaximum.Ic50) "IC₅₀" else "EC₅₀"
        // A unit is preceded by one space; without a unit nothing is appended.
        val unit = names.xUnit?.let { " $it" } ?: ""
        // Every four-parameter fit gets a note, including fits whose series drew no curve.
        val notes = if (!style.showNotes) emptyList() else fits.map {
            note(it.series, "$halfMaximum = ${LegendNumbers.fitted(it.result.e.estimate)}$unit")
        }
        return DoseResponseSpec(series, recipe.title, x, y, style.showPoints, notes)
    }

    private fun survival(data: FigureData.Survival): SurvivalSpec {
        // A survival figure must have its survival estimate computed.
        val km = computed.survival!!
        val series = km.curves.map { curve ->
            val category = data.groups.firstOrNull { (it.category?.name ?: "") == curve.group }?.category
            // An unmatched group is keyed by ONLY but labelled with an empty string, unlike the
            // curve figures.
            SurvivalSeries(
                key = category?.name ?: ONLY,
                label = category?.markup ?: "",
                rows = curve.steps.map { SurvivalRow(it.time, it.nRisk, it.surv, it.lower, it.upper, it.nCensor) },
                color = colors[curve.group],
            )
        }

        // Without a title of its own, the y axis says whether survival is a percent or a fraction.
        val yTitle = y.title ?: words.say(
            if (style.survivalInPercent) "figure.survival.percent" else "figure.survival.fraction",
        )

        // The copied axis keeps the recipe's limits and scale and only gains the resolved title.
        return SurvivalSpec(
            series = series,
            title = recipe.title,
            xAxis = x,
            yAxis = y.copy(title = yTitle),
            percent = style.survivalInPercent,
            showCensored = style.censorMarks,
            showBand = style.band == Band.Confidence,
            showAtRisk = style.atRisk,
            atRiskTitle = words.say("figure.at_risk"),
            notes = notes(computed.test),
        )
    }

    /**
     * The finished spec together with the notices raised while building it.
     */
    class Drawn(val spec: FigureSpec, val notices: List<Finding>)

    companion object {
        /** Above this many comparisons, none get a mark over the figure. */
        const val MOST_BRACKETS = 15

        /**
         * Key, and for curves also label, of a series or group that has no category.
         */
        private const val ONLY = "values"

        /**
         * The arguments are evaluated left to right, so spec() has filled the notices before
         * distinct() reads them.
         */
        fun of(figure: AnalysedFigure, words: Words): Drawn {
            val drawing = Drawing(figure, words)
            return Drawn(drawing.spec(), drawing.notices.distinct())
        }

        /**
         * Width is mapped by id, and the palette choice is shared with palette().
         */
        fun request(style: RecipeStyle) = StyleRequest(
            preset = style.preset,
            width = WidthOption.byId(style.width.id),
            widthMm = style.widthMm,
            heightMm = style.heightMm,
            fontFamily = style.font.family,
            fontSizePt = style.font.sizePt,
            pointSizePt = style.pointSizePt,
            palette = palette(style),
        )

        /**
         * Only the recipe's grayscale setting selects the gray palette; every other setting uses
         * Okabe–Ito.
         */
        fun palette(style: RecipeStyle) =
            if (style.palette == com.bradania.bench.records.Palette.Grayscale) Palette.grayscale else Palette.okabeIto
    }
}

/**
 * The words a figure will print: group labels, subjects, bracket labels,
 * notes, titles.
 */
fun FigureSpec.texts(): List<String> {
    // Only the column-scatter and box/violin figures add subject names, and only when they are
    // present. Paired figures add subject keys but no notes. Survival adds the at-risk title.
    // Grouped figures add condition and group labels but no notes.
    return when (val spec = this) {
        is ColumnScatterSpec -> spec.groups.flatMap { listOf(it.points.label) + (it.points.subjects ?: emptyList()) } +
            spec.brackets.map { it.label } +
            spec.notes + listOfNotNull(spec.yAxis.title, spec.xTitle)
        is BoxViolinSpec -> spec.groups.flatMap { listOf(it.points.label) + (it.points.subjects ?: emptyList()) } +
            spec.brackets.map { it.label } +
            spec.notes + listOfNotNull(spec.yAxis.title, spec.xTitle)
        is PairedSpec -> spec.conditions.map { it.label } + spec.subjects.map { it.key } +
            spec.brackets.map { it.label } + listOfNotNull(spec.yAxis.title, spec.xTitle)
        is XySpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title)
        is TimeCourseSpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title)
        is DoseResponseSpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title)
        is SurvivalSpec -> spec.series.map { it.label } + spec.notes +
            listOfNotNull(spec.yAxis.title, spec.xAxis.title, spec.atRiskTitle)
        is GroupedSpec -> spec.conditions.map { it.label } + spec.groups.map { it.label } +
            spec.brackets.map { it.label } +
            listOfNotNull(spec.yAxis.title, spec.xTitle)
    }
}
