/*
 * Builds the caption for one analysed figure as an ordered list of Markdown sentences. Each
 * sentence is looked up in the Words phrase table by key, with its named placeholders filled in.
 * sentences() drives the work in this order: what was measured, the row filters, one branch chosen
 * by the kind of FigureData, the statistical test, then the values left out. Every helper appends
 * to the shared list out, so the order of calls is the order of the sentences. Values derived once
 * at construction (decimals, confidence level, unit label, EC50 name) are reused by all the
 * helpers.
 */
package com.bradania.bench.figures

import com.bradania.bench.data.FigureData
import com.bradania.bench.records.AxisScale
import com.bradania.bench.records.Band
import com.bradania.bench.records.BoxShape
import com.bradania.bench.records.Center
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.HalfMaximum
import com.bradania.bench.records.LegendNumbers
import com.bradania.bench.records.Spread
import com.bradania.bench.records.Whiskers
import com.bradania.bench.records.XyView
import com.bradania.bench.stats.Alternative
import com.bradania.bench.stats.LogRankResult
import com.bradania.bench.stats.RegressionCoefficient

import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Writes the caption sentences for one analysed figure, as Markdown.
 */
internal class Writer(
  private val figure: AnalysedFigure,
  private val words: Words,
) {

  private val recipe = figure.recipe
  private val data = figure.data
  private val computed = figure.computed
  /**
   * The per-place results read by almost every helper for n, centres and summaries; several
   * helpers zip them by position with the data's groups.
   */
  private val cells: List<CellResult> = computed.cells

  /** Decimals used for centres and differences. */
  private val decimals = LegendNumbers.decimalsFor(
    data.decimals,
    cells.map { it.summary?.sd },
    cells.map {
      // A cell's centre is its computed centre when present, otherwise its summary mean; a cell
      // with neither contributes null, just as a cell without a summary contributes a null SD.
      when (val centre = it.centre) {
        null -> it.summary?.mean
        else -> centre.center
      }
    },
  )

  /** The test's confidence level. */
  private val confidence = recipe.test.confidence

  /**
   * Formatted once and reused for band sentences, slope intervals and survival-median intervals;
   * fit intervals and comparisons format their own confidence instead.
   */
  private val level = LegendText.level(confidence)

  /**
   * Never cleared, so each call to sentences() appends to this same list and returns it.
   */
  private val out = mutableListOf<String>()

  /**
   * What each point counts, as a label; null when it contradicts the subjects or comes out empty.
   */
  private val unit = recipe.data!!.nIs
    ?.takeUnless { contradictsSubjects(it, data) }
    ?.words(words.language)
    ?.let(Markdown::label)
    ?.takeIf { it.isNotEmpty() }

  /** IC50 or EC50, as the fit is reported. */
  private val ec50Name = if (recipe.fit.reportAs == HalfMaximum.Ic50) "IC50" else "EC50"

  /**
   * Each step appends its own sentences, so the caption always opens with measured() and the
   * filters, and always ends with the test and the left-out values.
   */
  fun sentences(): List<String> {
    measured()
    where()

    // Binding data locally lets each branch use the smart-cast subtype. For curves, a
    // dose-response kind takes priority over a time-course view, and scatter is the fallback.
    when (val data = data) {
      is FigureData.Columns ->
        if (recipe.kind == FigureKind.BoxViolin) boxes(data) else columns(data)
      is FigureData.Paired -> paired(data)
      is FigureData.Curves ->
        when {
          recipe.kind == FigureKind.DoseResponse -> doses()
          recipe.style.view == XyView.TimeCourse -> timeCourse()
          else -> scatter()
        }
      is FigureData.Survival -> survival(data)
      is FigureData.TwoFactors -> grouped(data)
    }

    // The test sentence is written only when a test was computed.
    computed.test?.let(::test)
    leftOut()
    return out
  }

  // ---------------------------------------------------------------------------------------
  // Groups
  // ---------------------------------------------------------------------------------------

  /** A column's display name as a Markdown label. */
  private fun label(name: String): String =
    Markdown.label(figure.names.of(name))

  /** A cell named by its group and condition, or by whichever of them is set. */
  private fun label(place: Place): String =
    if (place.group != null && place.condition != null)
      /**
       * Both parts set gives the "cell" phrase joining them. With one part set, that part's label
       * is used alone. With neither set, the result is an empty string.
       */
      words.say("cell", "group" to label(place.group), "condition" to label(place.condition))
    else
      (place.group ?: place.condition)?.let(::label).orEmpty()

  /** The opening sentence: what was measured, and across what. */
  private fun measured() {
    // The y name is escaped as a label, or null when no y column is named.
    val y = figure.names.y?.let(Markdown::label)
    // The survival check must come before the null-or-empty check, because a null y would also
    // match that case. Survival figures without a y name use the fraction or percent phrase. A y
    // that is named is used as is, and any other non-empty y is treated as a unit inside
    // "values.unit".
    val name = when {
      y == null && recipe.kind == FigureKind.Survival ->
        Markdown.label(words.say(if (recipe.style.survivalInPercent) "figure.survival.percent" else "figure.survival.fraction"))

      y.isNullOrEmpty() -> words.say("values")

      figure.names.yIsNamed -> y

      else -> words.say("values.unit", "unit" to y)
    }

    // An unnamed x becomes the empty string rather than null.
    val x = figure.names.x?.let(Markdown::label).orEmpty()

    // Exactly one opening sentence per data kind; paired and two-factor data pass their number of
    // conditions to words.count along with the placeholders.
    out += when (val data = data) {
      is FigureData.Columns ->
        words.say("measured.groups", "what" to name, "groups" to words.list(data.groups.map { label(it.category.name) }))

      is FigureData.Paired ->
        words.count("measured.paired", data.conditions.size, "what" to name, "conditions" to words.list(data.conditions.map { label(it.name) }))

      is FigureData.Curves ->
        against("measured.against", name, x, measuredSeries(data.series.map { it.category?.name }))

      is FigureData.Survival ->
        against("measured.survival", name, x, measuredSeries(data.groups.map { it.category?.name }))

      is FigureData.TwoFactors ->
        words.count("measured.grouped", data.conditions.size, "what" to name, "groups" to words.list(data.groups.map { label(it.name) }), "conditions" to words.list(data.conditions.map { label(it.name) }))
    }
  }

  /**
   * Series without a category name are dropped, so when every series is unnamed the list is empty
   * and against() picks the key without groups.
   */
  private fun measuredSeries(names: List<String?>): List<String> =
    names.filterNotNull().map { label(it) }

  /** The groups are listed only when there are any. */
  private fun against(key: String, what: String, x: String, groups: List<String>): String =
    if (groups.isEmpty()) words.say(key, "what" to what, "x" to x)
    else words.say("$key.groups", "what" to what, "x" to x, "groups" to words.list(groups))

  /** The recipe's row filters. */
  private fun where() {
    // Requires recipe.data to be set. Maps each filtered column to the values it is kept at.
    val where = recipe.data!!.where
    if (where.isEmpty()) return

    // Numbers are written plainly and other values escaped, then folded pairwise through
    // "where.or": values [1, 2, 3] become or(or(1, 2), 3). reduce needs at least one value per
    // column.
    val rows = where.map { (column, values) ->
      val values = values.map { if (it is Number) LegendNumbers.plain(it.toDouble()) else Markdown.text(it.toString()) }
        .reduce { a, b -> words.say("where.or", "a" to a, "b" to b) }

      words.say("where.is", "column" to Markdown.text(column), "values" to values)
    }
    out += words.say("where", "rows" to words.list(rows))
  }

  // ---------------------------------------------------------------------------------------
  // Points, and the centre and spread drawn over them
  // ---------------------------------------------------------------------------------------

  /** How many points are drawn and what each one stands for. */
  private fun dots(n: String, small: Boolean = false, paired: Boolean = false) {
    // A known unit takes priority over the paired wording; small selects the keys used when points
    // are drawn beneath a centre.
    out += when {
      unit != null -> words.say(if (small) "points.small.are" else "points.are", "unit" to unit, "n" to n)

      paired -> words.say("points.pairs", "n" to n)

      else -> words.say(if (small) "points.small.values" else "points.values", "n" to n)
    }
  }

  /** The counts, when the points are not drawn. */
  private fun noDots(n: String, key: String = "points.hidden") {
    // boxes() passes "points.beyond" here when hidden points include values outside the whisker
    // fences.
    out += words.say(key, "n" to n)
    nIs()
  }

  /** What n counts, when it is known. */
  private fun nIs() {
    // Added only when the unit label survived the checks made at construction.
    if (unit != null) out += words.say("n.is", "unit" to unit)
  }

  /** The n of each cell, or a single n when they all agree. */
  private fun n(counts: List<Pair<Place, Int>>): String = when {
    // Example: counts (A,5) alone give the one-group phrase; (A,5),(B,5) give "n.equal" with 5;
    // (A,5),(B,6) list each count against its cell label.
    counts.size == 1 -> words.say("n.one_group", "n" to counts[0].second)
    counts.map { it.second }.distinct().size == 1 -> words.say("n.equal", "n" to counts[0].second)
    else -> words.say("n.each", "items" to words.list(counts.map { (place, n) -> words.say("n.of", "n" to n, "name" to label(place)) }))
  }

  /**
   * Recomputed on every access from the current cells.
   */
  private val nOfCells: String
    get() = n(cells.map { it.place to it.n })

  /** The n per x value: one value, a range, or one for each place. */
  private fun nPerX(key: String): String {
    // Cells are grouped by place, and each place keeps its smallest and largest n across its x
    // values.
    val series = cells.groupBy { it.place }.map { (place, cells) ->
      Triple(place, cells.minOf { it.n }, cells.maxOf { it.n })
    }
    // The lowest and highest n over all places decide whether one value suffices.
    val low = series.minOf { it.second }
    val high = series.maxOf { it.third }

    // Example: place A with n from 3 to 5 and place B with n 4 gives low 3 and high 5 across two
    // places, so each place is listed: A as a range from 3 to 5, B as 4. A single place with n
    // from 3 to 5 gives one range instead.
    return when {
      low == high -> words.say("n.$key.equal", "n" to low)

      series.size == 1 -> words.say("n.$key.range", "low" to low, "high" to high)

      else -> words.say("n.$key.each", "items" to words.list(series.map { (place, low, high) ->
        if (low == high) words.say("n.of", "n" to low, "name" to label(place))
        else words.say("n.range.of", "low" to low, "high" to high, "name" to label(place))
      }))
    }
  }

  /**
   * The centre and spread drawn, by name. A median is never paired with an SD, SEM or 95% CI.
   */
  private val summary: String
    get() {
      // A median paired with SD, SEM or 95% CI falls back to no spread, so the key becomes the
      // median's key with the none spread; other spreads are kept unchanged.
      val error = if (recipe.summary.center == Center.Median)
        if (recipe.summary.error in listOf(Spread.Sd, Spread.Sem, Spread.Ci95)) Spread.None else recipe.summary.error
      else
        recipe.summary.error

      // The key is composed from the centre and spread ids, so each combination needs its own
      // phrase.
      return words.say("summary.${recipe.summary.center.id}.${error.id}")
    }

  /** The centre drawn, and a note when any cell has a single value. */
  private fun centre(key: String, single: String = "centre.single") {
    out += words.say(key, "summary" to summary)
    // One note covers all cells, however many have a single value.
    if (cells.any { it.n == 1 }) out += words.say(single)
  }

  // ---------------------------------------------------------------------------------------
  // What the data is
  // ---------------------------------------------------------------------------------------

  private fun columns(data: FigureData.Columns) {
    // Points drawn are counted by dots(); hidden points still get their counts and the n unit.
    if (recipe.style.showPoints) dots(nOfCells) else noDots(nOfCells)
    subjects(data)
    // The centre is described only when some cell has more than one value to summarise.
    if (cells.any { it.n > 1 }) centre(if (recipe.style.bar) "centre.bars" else "centre.lines")
  }

  /** Notes subjects measured more than once, and points coloured by subject. */
  private fun subjects(data: FigureData.Columns) {
    // Only runs when a subject column is set; its name is escaped once and used in both notes.
    recipe.data!!.columns.subject?.let(Markdown::text)?.let { column ->
      if (data.groups.any { g -> g.repeatedSubjects.isNotEmpty() }) {
        // The largest number of times one subject appears within a single group. Example: group A
        // holds subjects [s1, s1, s2] and group B holds [s3], so most is 2.
        val most = data.groups.maxOf { g -> g.subjects.orEmpty().groupingBy { it }.eachCount().values.maxOrNull() ?: 0 }
        // The count passed is the number of distinct subjects across all groups together.
        out += words.count("subjects.repeated", data.groups.flatMap { it.subjects.orEmpty() }.distinct().size, "column" to column, "most" to most)
      }

      // The colour note needs points to be drawn; colouring by subject alone is not enough.
      if (recipe.style.colorBy == ColorBy.Subject && recipe.style.showPoints) out += words.say("subject.colour", "column" to column)
    }
  }

  private fun boxes(data: FigureData.Columns) {
    val shape = recipe.style.shape
    // Whether any value lies beyond Tukey's fences at 1.5 interquartile ranges.
    val beyond = shape != BoxShape.Violin &&
      recipe.style.whiskers == Whiskers.Tukey &&
      data.groups.zip(cells).any { (group, cell) ->
        val summary = cell.summary ?: return@any false
        // Tukey's fences sit 1.5 IQRs beyond the quartiles. Example: q1 2 and q3 6 give a reach of
        // 6, so values below -4 or above 12 count as beyond. Groups are paired with cells by
        // position. A cell without a summary never counts as beyond.
        val reach = 1.5 * (summary.q3 - summary.q1)
        group.numbers.any { it < summary.q1 - reach || it > summary.q3 + reach }
      }

    // The "beyond" wording is used only when points are hidden; drawn points need no such note.
    if (recipe.style.showPoints) dots(nOfCells) else noDots(nOfCells, if (beyond) "points.beyond" else "points.hidden")

    subjects(data)

    // Exhaustive over the three shapes, so a new shape must add its key here.
    out += words.say(when (shape) {
      BoxShape.Box -> "box"
      BoxShape.Violin -> "box.violin"
      BoxShape.BoxViolin -> "box.box_violin"
    })

    // Pure violins have no whiskers, so no whisker sentence is written for them.
    if (shape != BoxShape.Violin) out += words.say("whiskers.${recipe.style.whiskers.id}")
  }

  private fun paired(data: FigureData.Paired) {
    // Paired figures count subjects rather than cells; the unit is named when one is known.
    out += if (unit == null) words.say("points.subjects", "n" to data.subjects.size)
    else words.say("points.subjects.are", "n" to data.subjects.size, "unit" to unit)

    if (recipe.style.colorBy == ColorBy.Subject) out += words.say("subjects.colour")

    // With every subject complete, a plain centre sentence is enough. Otherwise the incomplete
    // subjects are counted first, using a key that depends on whether a test was run. The centre
    // sentence then states the per-cell n.
    if (data.incomplete.isEmpty()) centre("centre.beside")
    else {
      out += words.count(
        if (computed.test == null) "incomplete.no_test" else "incomplete",
        data.incomplete.size,
      )

      out += words.say("centre.beside.all", "summary" to summary, "n" to nOfCells)
    }
  }

  private fun scatter() {
    // paired = true makes unitless points read as pairs, since each scatter point carries both
    // coordinates.
    if (recipe.style.showPoints) dots(nOfCells, paired = true) else noDots(nOfCells)
    fits()
  }

  private fun timeCourse() {
    // With one value at every x there is nothing to summarise, so only the points are described.
    // Otherwise the joined centre comes first, then the small points or the hidden counts.
    if (cells.all { it.n == 1 }) {
      dots(nPerX("x"))
    } else {
      centre("centre.joined", "centre.single.joined")
      if (recipe.style.showPoints) dots(nPerX("x"), small = true) else noDots(nPerX("x"))
    }
  }

  private fun doses() {
    // The x unit carries a leading space, or is empty, so it can follow a number directly.
    val unit = figure.names.xUnit?.let { " ${Markdown.label(it)}" } ?: ""

    // Every cell needs an x here; log doses are only described by their overall smallest and
    // largest values.
    if (recipe.data!!.doseIsLog) {
      out += words.say(
        "doses.log",
        "low" to LegendText.dose(cells.minOf { it.x!! }),
        "high" to LegendText.dose(cells.maxOf { it.x!! }),
      )
    } else {
      // Zero doses are dropped, then each place's doses are sorted, so that first and last in
      // dosesPlaces give the range.
      val doses = cells.filter { it.x!! > 0 }.groupBy({ it.place }, { it.x!! }).mapValues { (_, d) -> d.sorted() }
      if (doses.isNotEmpty()) {
        // When every place has the same sorted dose list, one counted sentence covers all.
        // Example: A and B both at [1, 10, 100] give count 3, low 1, high 100. Differing lists are
        // described place by place.
        out += if (doses.values.distinct().size == 1) {
          val doses = doses.values.first()
          words.count("doses", doses.size, *dosesPlaces(unit, doses))
        } else {
          words.say("doses.each", "items" to words.list(doses.map { (place, doses) ->
            words.say("doses.of", "count" to doses.size, "name" to label(place), *dosesPlaces(unit, doses))
          }))
        }
      }

      // A zero dose gets its own note whenever the x axis scale is not linear.
      if (cells.any { it.x == 0.0 } && recipe.style.x.scale != AxisScale.Linear)
        out += words.say("doses.zero")
    }

    // Drawn points state n per dose. Hidden points get the centre sentence first, then the counts.
    if (recipe.style.showPoints) dots(nPerX("dose"))
    else {
      centre("centre.symbols", "centre.single.joined")
      noDots(nPerX("dose"))
    }

    fits()
  }

  private fun survival(data: FigureData.Survival) {
    // Events per group, where a subject that is not an event counts as censored; these are later
    // zipped with cells by position.
    val events = data.groups.map { g -> g.subjects.count { it.isEvent } }

    // A single cell gives its event count directly; several cells list each cell's events against
    // its label.
    out += if (cells.size == 1)
      words.say("points.survival.one", "n" to nOfCells, "events" to events[0])
    else
      words.say(
        "points.survival",
        "n" to nOfCells,
        "events" to words.list(cells.zip(events).map { (cell, n) -> words.say("n.of", "n" to n, "name" to label(cell.place)) }),
      )
    nIs()

    // Censor marks are only mentioned when some subject was censored.
    if (recipe.style.censorMarks && data.groups.any { g -> g.subjects.any { !it.isEvent } })
      out += words.say("censored.marks")

    if (recipe.style.band == Band.Confidence) out += words.say("band.survival", "level" to level)
    if (recipe.style.atRisk) out += words.say("at_risk")

    // Requires survival results whenever the data is survival data.
    val curves = computed.survival!!

    val unit = figure.names.xUnit?.let { " ${Markdown.label(it)}" }.orEmpty()
    // One median entry per curve. A curve without a median reads as not reached. Otherwise its
    // interval may have both limits, one limit or none.
    out += words.say("median.survival", "items" to words.series(curves.curves.map { c ->
      val text = when {
        c.median == null -> words.say("median.not_reached")

        else -> {
          val median = c.median!!
          val ci = when {
            c.medianLower != null && c.medianUpper != null -> words.say("ci.both", "low" to time(c.medianLower!!), "high" to time(c.medianUpper!!))

            c.medianLower != null -> words.say("ci.no_high", "low" to time(c.medianLower!!))

            c.medianUpper != null -> words.say("ci.no_low", "high" to time(c.medianUpper!!))

            else -> null
          }

          // Without any limit the sentence drops the level and interval entirely.
          ci?.let { words.say("median.reached", "median" to time(median), "unit" to unit, "level" to level, "ci" to it) }
            ?: words.say("median.reached.no_ci", "median" to time(median), "unit" to unit)
        }
      }

      // Curves are only named when there are several.
      if (curves.curves.size == 1) text else words.say("median.of", "text" to text, "name" to label(c.group))
    }))

    // Mentioned only when some times were merged, with the count passed on.
    if (curves.timesMerged > 0) out += words.count("times_merged", curves.timesMerged)
  }

  /** A survival time, with decimals chosen from the data's decimals and the medians. */
  private fun time(value: Double): String {
    // With whole-number data the survival times show no decimals; otherwise the decimals come from
    // the data's decimals and the curve medians.
    val medians = computed.survival!!.curves.map { it.median }
    val shows = if (data.decimals == 0) 0
    else LegendNumbers.decimalsFor(data.decimals, emptyList(), medians)

    val own = LegendNumbers.decimalsOf(value)
    // When fewer decimals are shown than the data has, the value's own decimals may only lower
    // that count. Otherwise the value may add at most one decimal. Example: shows 2 and own 4 give
    // max(2, min(4, 3)) = 3; shows 0 below data decimals 1 with own 3 gives min(0, 3) = 0.
    val to = if (shows < data.decimals) min(shows, own) else max(shows, min(own, shows + 1))
    return LegendNumbers.decimals(value, to)
  }

  private fun grouped(data: FigureData.TwoFactors) {
    // One n when all cells agree, otherwise the cells' n listed for each group.
    val counts = cells.map { it.n }
    // Example: cells with n 5, 5, 5 give "n.cells.equal" with 5. Otherwise each group lists its
    // cells' n in cell order, matched to the group by name.
    val n = when {
      counts.distinct().size == 1 ->
        words.say("n.cells.equal", "n" to counts[0])

      else -> {
        words.say("n.cells.each", "items" to words.series(data.groups.map { g ->
          val inGroup = cells.filter { it.place.group == g.name }.map { it.n.toString() }
          words.say("n.of", "n" to words.list(inGroup), "name" to label(g.name))
        }))
      }
    }

    // The hidden-point path also appends the n unit through noDots().
    if (recipe.style.showPoints) dots(n) else noDots(n)

    // As with columns, the centre is described only when some cell has more than one value.
    if (cells.any { it.n > 1 }) centre(if (recipe.style.bar) "centre.bars" else "centre.lines")
  }

  // ---------------------------------------------------------------------------------------
  // The fits
  // ---------------------------------------------------------------------------------------

  private fun fits() {
    // An empty list of fits writes nothing.
    val fits = computed.fits
    if (fits.isEmpty()) return

    // The first fit decides the kind of sentence written for all of them.
    when (val fit = fits[0]) {
      is FitOutcome.Line, is FitOutcome.OriginLine -> {
        // The key again follows the first fit. Each fit is described by line(), named by its
        // series when it has one.
        out += words.count(if (fits[0] is FitOutcome.Line) "fit.line" else "fit.origin", fits.size, "fits" to fitsEach(fits, ::line))

        // Confidence and prediction bands share the figure's level; no band adds nothing.
        when (recipe.style.band) {
          Band.Confidence -> out += words.say("band.confidence", "level" to level)
          Band.Prediction -> out += words.say("band.prediction", "level" to level)
          Band.None -> {}
        }
      }

      is FitOutcome.FourPl -> {
        // Only the four-parameter curves are kept for the rest of this branch.
        val curves = fits.filterIsInstance<FitOutcome.FourPl>()

        // The parameters held at fixed values in the first curve.
        val held = curves[0].result.fixed.let { fixed ->
          listOf("top" to fixed.top, "bottom" to fixed.bottom, "hill" to fixed.hillSlope).mapNotNull { (name, value) ->
            value?.let { words.say("held", "name" to words.say("parameter.$name"), "value" to LegendNumbers.plain(it)) }
          }
        }

        // A separate key is used when any parameter was held fixed.
        val key = if (held.isEmpty()) "fit.four_pl" else "fit.four_pl.held"

        // A single unnamed curve is described inline with its n. Any other case gets a header
        // here, and its per-curve sentences follow.
        out += if (curves.size == 1 && curves[0].series == null)
          words.say("$key#one", "n" to curves[0].result.n, "held" to words.list(held), "fits" to curve(curves[0]))
        else
          words.say("$key#other", "held" to words.list(held))

        // One line per curve, each named by its series.
        if (curves.size > 1 || curves[0].series != null)
          // Each curve must have a series here, because the series name labels its sentence.
          out += curves.map { c -> words.say("level.n", "name" to label(c.series!!), "n" to c.result.n, "text" to curve(c)) }

        // Notes are written curve by curve; several tells notes() to qualify the EC50 name with
        // the series.
        curves.forEach { notes(it, curves.size > 1) }

        // The marked-EC50 sentence is written only when no curve has its EC50 outside the tested
        // doses.
        if (curves.none { it.ec50OutsideDoses }) out += words.count("ec50.marked", fits.size, "name" to ec50Name)
      }
    }
  }

  /** The sentence describing one fit. */
  fun line(fit: FitOutcome): String = when (fit) {
    is FitOutcome.Line -> {
      // Slope placeholders come from linePlaces(); intercept, R² and n are added here.
      val r = fit.result
      val line = words.say("line.slope_intercept", *linePlaces(r.slope), "intercept" to LegendNumbers.fitted(r.intercept.estimate), "interceptse" to LegendNumbers.fittedError(r.intercept.se), "r2" to LegendNumbers.correlation(r.rSquared), "n" to r.n)

      // When a test was computed, the bare line is returned. Without one, the fit's own F test
      // against a flat line is wrapped around it.
      if (computed.test != null) line
      else words.say("line.against_flat", "line" to line, "df" to r.df, "f" to LegendNumbers.statistic(r.f), "p" to LegendNumbers.pMarkup(r.fP))
    }

    is FitOutcome.OriginLine -> {
      // The same pattern for a line forced through the origin: slope and n only, with no intercept
      // or R².
      val r = fit.result
      val line = words.say("line.slope", *linePlaces(r.slope), "n" to r.n)

      // As for the full line, the F test against a zero slope is added only when no test was
      // computed.
      if (computed.test != null) line
      else words.say("line.against_zero", "line" to line, "df" to r.df, "f" to LegendNumbers.statistic(r.f), "p" to LegendNumbers.pMarkup(r.fP))
    }

    is FitOutcome.FourPl -> curve(fit)
  }

  /** The EC50 with its interval, then the hill slope, top and bottom with their errors. */
  private fun curve(fit: FitOutcome.FourPl): String {
    // The x unit is formatted the same way as in doses().
    val r = fit.result
    val unit = figure.names.xUnit?.let { " ${Markdown.label(it)}" } ?: ""

    // The EC50 interval may have both limits, only one, or neither; the one-sided and no-limit
    // cases use EC50-specific keys.
    val ci = when {
      r.eInterval.low != null && r.eInterval.high != null -> words.say("ci.both", "low" to LegendNumbers.fitted(r.eInterval.low!!), "high" to LegendNumbers.fitted(r.eInterval.high!!))

      r.eInterval.high != null -> words.say("ec50.no_low", "high" to LegendNumbers.fitted(r.eInterval.high!!))

      r.eInterval.low != null -> words.say("ec50.no_high", "low" to LegendNumbers.fitted(r.eInterval.low!!))

      else -> words.say("ec50.no_limits")
    }

    // Shared placeholders for both EC50 phrasings. The EC50's standard error must be present,
    // unlike the other parameters, which are skipped when theirs is missing.
    val e = arrayOf(
      "name" to ec50Name,
      "value" to LegendNumbers.fitted(r.e.estimate),
      "unit" to unit,
      "se" to LegendNumbers.fittedError(r.e.se!!),
      "level" to LegendText.level(r.eInterval.confidence),
      "ci" to ci,
    )

    // With log doses, the logarithm of the EC50 is given as well.
    val first = if (recipe.data!!.doseIsLog) {
      // StrictMath.log10 returns NaN for a negative estimate and negative infinity for zero.
      words.say("ec50.log", *e, "log" to LegendNumbers.fitted(StrictMath.log10(r.e.estimate)))
    } else words.say("ec50", *e)

    // Parameters without a standard error are left out.
    val rest = listOf(
      Triple("hill", -r.b.estimate, r.b.se),
      Triple("top", r.d.estimate, r.d.se),
      Triple("bottom", r.c.estimate, r.c.se),
    ).mapNotNull { (name, v, se) ->
      se?.let { words.say("parameter", "name" to words.say("parameter.$name"), "value" to LegendNumbers.fitted(v), "se" to LegendNumbers.fittedError(se)) }
    }

    // The EC50 phrase comes first, then the hill slope (reported as the negated b), top and
    // bottom, each only when it has a standard error.
    return words.series(listOf(first) + rest)
  }

  /** Notes on one curve's EC50 interval and position. */
  private fun notes(fit: FitOutcome.FourPl, several: Boolean) {
    // With several curves the series must be set, since it qualifies the EC50 name.
    val name = if (several) words.say("ec50.of", "name" to ec50Name, "series" to label(fit.series!!)) else ec50Name

    // Each note is checked on its own, so one curve may get up to three notes.
    if (fit.result.eInterval.lowNote == "step_at_dose")
      out += words.say("ec50.step_low", "name" to name)
    if (fit.result.eInterval.highNote == "step_at_dose")
      out += words.say("ec50.step_high", "name" to name)
    if (fit.ec50OutsideDoses)
      out += words.say("ec50.outside", "name" to name)
  }

  // ---------------------------------------------------------------------------------------
  // The test
  // ---------------------------------------------------------------------------------------

  /** The direction of the alternative, naming both places. */
  private fun side(alternative: Alternative, first: Place, second: Place): String =
    words.say("side.${alternative.id}", "first" to label(first), "second" to label(second))

  /** A centre or a difference, at the figure's decimals. */
  private fun number(value: Double): String = LegendNumbers.decimals(value, decimals)

  /** Whole degrees of freedom are written without decimals. */
  private fun df(value: Double): String =
    if (value == round(value)) LegendNumbers.decimals(value, 0) else LegendNumbers.statistic(value)

  /**
   * At least one limit must be set; when both are null the high limit's assertion fails.
   */
  private fun ci(low: Double?, high: Double?): String = when {
    low != null && high != null -> words.say("ci.both", "low" to number(low), "high" to number(high))
    low != null -> words.say("ci.low", "low" to number(low))
    else -> words.say("ci.high", "high" to number(high!!))
  }

  /**
   * Each outcome appends its own sentences; the two-way and log-rank outcomes are handled by their
   * own helpers.
   */
  private fun test(test: TestOutcome) {
    when (test) {
      is TestOutcome.T -> {
        val r = test.result

        // The line's difference must be present; its interval uses the figure's decimals through
        // number().
        val diff = words.say(
          "t.difference",
          "of" to label(test.line.of),
          "against" to label(test.line.against),
          "difference" to number(test.line.difference!!),
          "level" to LegendText.level(r.confLevel),
          "ci" to ci(test.line.low, test.line.high),
        )

        // "paired" is counted with the first sample's n and "student" has its own key; any other
        // method is written as Welch.
        out += when (r.method) {
          "paired" ->
            words.count("test.t.paired", r.nX, "side" to side(r.alternative, test.first, test.second), "df" to df(r.df), "t" to LegendNumbers.statistic(test.line.statistic.value), "p" to LegendNumbers.pMarkup(r.pValue), "line" to diff)

          "student" ->
            words.say("test.t.student", "side" to side(r.alternative, test.first, test.second), "df" to df(r.df), "t" to LegendNumbers.statistic(test.line.statistic.value), "p" to LegendNumbers.pMarkup(r.pValue), "line" to diff)

          else ->
            words.say("test.t.welch", "side" to side(r.alternative, test.first, test.second), "df" to df(r.df), "t" to LegendNumbers.statistic(test.line.statistic.value), "p" to LegendNumbers.pMarkup(r.pValue), "line" to diff)
        }
      }

      is TestOutcome.MannWhitney -> {
        val r = test.result
        // The U placeholder takes the result's w rank sum, and the method key is composed from the
        // result's method id.
        out += words.say(
          "test.mann_whitney",
          "side" to side(r.alternative, test.first, test.second),
          "u" to LegendNumbers.rankSum(r.w),
          "first" to label(test.first),
          "p" to LegendNumbers.pMarkup(r.pValue),
          "method" to words.say("method.${r.method}"),
        )
      }

      is TestOutcome.SignedRank -> {
        val r = test.result
        // Counted with the result's n, in the same form as the Mann-Whitney sentence.
        out += words.count(
          "test.signed_rank",
          r.n,
          "side" to side(r.alternative, test.first, test.second),
          "v" to LegendNumbers.rankSum(r.v),
          "first" to label(test.first),
          "p" to LegendNumbers.pMarkup(r.pValue),
          "method" to words.say("method.${r.method}"),
        )

        // The corrected normal approximation drops zero differences; otherwise they are kept.
        if (r.zeros > 0) {
          // The key depends only on whether the method is the corrected normal approximation.
          out += words.count(if (r.method == "normal_approx_cc") "zeros.dropped" else "zeros.kept", r.zeros)
        }
      }

      is TestOutcome.OneWay -> {
        val r = test.result

        // With comparisons, a single "then" sentence carries the ANOVA, the comparison method and
        // every comparison line. Without them, only the ANOVA is written.
        out += test.comparisons
          ?.let { words.say("test.anova.then", "df1" to r.df1, "df2" to r.df2, "f" to LegendNumbers.statistic(r.statistic), "p" to LegendNumbers.pMarkup(r.pValue), "comparisons" to comparisons(it), "lines" to lines(it)) }
          ?: words.say("test.anova", "df1" to r.df1, "df2" to r.df2, "f" to LegendNumbers.statistic(r.statistic), "p" to LegendNumbers.pMarkup(r.pValue))
      }

      is TestOutcome.WelchOneWay -> {
        val r = test.result
        // Welch degrees of freedom may be fractional, so they go through df(); the plain one-way
        // passes its df as they stand.
        out += words.say("test.welch_anova", "df1" to df(r.df1), "df2" to df(r.df2), "f" to LegendNumbers.statistic(r.statistic), "p" to LegendNumbers.pMarkup(r.pValue))
      }

      is TestOutcome.Kruskal -> {
        val r = test.result

        // Written in the same pattern as the one-way ANOVA, with H and a single df.
        out += test.comparisons
          ?.let { words.say("test.kruskal.then", "df" to r.df, "h" to LegendNumbers.statistic(r.statistic), "p" to LegendNumbers.pMarkup(r.pValue), "comparisons" to comparisons(it), "lines" to lines(it)) }
          ?: words.say("test.kruskal", "df" to r.df, "h" to LegendNumbers.statistic(r.statistic), "p" to LegendNumbers.pMarkup(r.pValue))
      }

      is TestOutcome.TwoWay -> twoWay(test)

      is TestOutcome.Pearson -> {
        // A null t gives the "perfect" wording with only n and r. A full interval gives the
        // complete sentence; otherwise the interval is omitted.
        out += words.say("test.pearson", "series" to each(test.series.map { it.series to it.result }) { r ->
          val t = r.t
          val (low, high) = r.ciLow to r.ciHigh
          when {
            t == null -> words.count("pearson.perfect", r.n, "r" to LegendNumbers.correlation(r.r))
            low != null && high != null -> words.count(
              "pearson",
              r.n,
              "r" to LegendNumbers.correlation(r.r),
              "level" to LegendText.level(r.confidence),
              "low" to LegendNumbers.correlation(low),
              "high" to LegendNumbers.correlation(high),
              "df" to r.df,
              "t" to LegendNumbers.statistic(t),
              "p" to LegendNumbers.pMarkup(r.pValue),
            )
            else -> words.count("pearson.no_ci", r.n, "r" to LegendNumbers.correlation(r.r), "df" to r.df, "t" to LegendNumbers.statistic(t), "p" to LegendNumbers.pMarkup(r.pValue))
          }
        })
      }

      is TestOutcome.Spearman -> {
        // Each series' rho is reported with its n, p value and method.
        out += words.say("test.spearman", "series" to each(test.series.map { it.series to it.result }) { r ->
          words.count("spearman", r.n, "rho" to LegendNumbers.correlation(r.rho), "p" to LegendNumbers.pMarkup(r.pValue), "method" to words.say("method.${r.method}"))
        })
      }

      is TestOutcome.LogRank -> logRank(test.result)
    }
  }

  /** Each result's text, named by its series when it has one. */
  private fun <T> each(results: List<Pair<String?, T>>, text: (T) -> String): String =
    words.series(results.map { (series, r) -> if (series == null) text(r) else words.say("named", "name" to label(series), "text" to text(r)) })

  private fun logRank(r: LogRankResult) {
    // A single sentence with df, chi-squared and p.
    out += words.say(
      "test.log_rank",
      "df" to r.df,
      "chi" to LegendNumbers.statistic(r.chiSquared),
      "p" to LegendNumbers.pMarkup(r.pValue),
    )
  }

  private fun twoWay(test: TestOutcome.TwoWay) {
    val r = test.result

    // Terms are named after their columns when those are set.
    val c = recipe.data!!.columns
    // Unset columns fall back to generic term names.
    val group = c.group?.let(Markdown::text) ?: words.say("term.group")
    val condition = c.condition?.let(Markdown::text) ?: words.say("term.condition")

    // The interaction term is listed only when the result has one; every term shares the residual
    // df.
    val terms = listOfNotNull(
      group to r.a,
      condition to r.b,
      r.interaction?.let { words.say("term.interaction") to it },
    ).map { (name, t) ->
      words.say("term", "name" to name, "df1" to t.df, "df2" to r.residualDf, "f" to LegendNumbers.statistic(t.f), "p" to LegendNumbers.pMarkup(t.p))
    }

    // The type is written in Roman numerals by repeating "I": an ssType of 2 gives "II", 3 gives
    // "III".
    out += words.say(if (r.interaction == null) "test.two_way.main" else "test.two_way", "type" to "I".repeat(recipe.test.ssType), "terms" to words.series(terms))

    // Without comparisons, the terms sentence is the last one written.
    val c2 = test.comparisons ?: return

    // Which part of a place the lines are grouped by, and which part names each line.
    val (group_of, wording) = when (c2.compared) {
      // Comparisons within conditions are grouped by condition, and each line is named by its
      // group; the next case is the reverse.
      Comparisons.Compared.WithinEachCondition, Comparisons.Compared.WithinConditionsTogether ->
        Place::condition to Place::group

      Comparisons.Compared.WithinEachGroup, Comparisons.Compared.WithinGroupsTogether ->
        Place::group to Place::condition

      // Comparisons of groups or of all cells have no grouping, so all lines go in one sentence
      // and the method returns.
      Comparisons.Compared.Groups, Comparisons.Compared.AllCells -> {
        out += words.say("then", "comparisons" to comparisons(c2), "lines" to lines(c2))
        return
      }
    }

    // The method sentence comes first, then one sentence per level.
    out += words.say("then.levels", "comparisons" to comparisons(c2))

    // Each line's grouping part must be set. Only the first level's first line states the
    // confidence level, because first is true only when i is 0.
    c2.lines.groupBy { group_of(it.of)!! }.entries.forEachIndexed { i, (name, lines) ->
      out += words.say("level", "name" to label(name), "text" to lines(c2.copy(lines = lines), i == 0) { label(wording(it)!!) })
    }
  }

  /** The post-hoc comparisons, described by method. */
  private fun comparisons(c: Comparisons): String {
    // An adjustment means the Dunn wording by adjustment with the family count; everything below
    // is skipped.
    if (c.adjustment != null) return words.count("compare.dunn.${c.adjustment}", c.family)

    // Comparing groups needs no "between" phrase, so it is empty.
    val between = when (c.compared) {
      Comparisons.Compared.WithinEachCondition -> words.say("between.within_each_condition")
      Comparisons.Compared.WithinConditionsTogether -> words.say("between.within_conditions_together")
      Comparisons.Compared.WithinEachGroup -> words.say("between.within_each_group")
      Comparisons.Compared.WithinGroupsTogether -> words.say("between.within_groups_together")
      Comparisons.Compared.Groups -> ""
      Comparisons.Compared.AllCells -> words.say("between.all_cells")
    }

    // Comparisons within each condition or group use their own details key. The confidence must be
    // set from this point on.
    val details = words.say(
      when (c.compared) {
        Comparisons.Compared.WithinEachCondition -> "details.each_condition"
        Comparisons.Compared.WithinEachGroup -> "details.each_group"
        else -> "details"
      },
      "level" to LegendText.level(c.confidence!!),
    )

    // The Tukey methods and Dunnett take no family count; Dunnett also names the control, which
    // must be set. Any other method is counted by family size.
    return when (c.method) {
      "tukey_kramer", "tukey" ->
        words.say("compare.${c.method}", "between" to between, "details" to details)

      "dunnett" ->
        words.say("compare.dunnett", "between" to between, "details" to details, "control" to label(c.control!!))

      else ->
        words.count("compare.${c.method}", c.family, "between" to between, "details" to details)
    }
  }

  /**
   * One sentence per comparison; only the first difference, when [first] is set, states the
   * confidence level.
   */
  private fun lines(c: Comparisons, first: Boolean = true, name: (Place) -> String = { label(it) }): String =
    words.series(c.lines.mapIndexed { i, l ->
      when {
        // A line without a difference gives only the z statistic and p value.
        l.difference == null -> words.say("line.z", "of" to name(l.of), "against" to name(l.against), "z" to LegendNumbers.statistic(l.statistic.value), "p" to LegendNumbers.pMarkup(l.p))
        // Only the first line states the level, unless first is false.
        first && i == 0 ->
          words.say("line.first", "of" to name(l.of), "against" to name(l.against), "difference" to number(l.difference!!), "ci" to ci(l.low, l.high), "level" to LegendText.level(c.confidence!!), "p" to LegendNumbers.pMarkup(l.p))
        else ->
          words.say("line.next", "of" to name(l.of), "against" to name(l.against), "difference" to number(l.difference!!), "ci" to ci(l.low, l.high), "p" to LegendNumbers.pMarkup(l.p))
      }
    })

  // ---------------------------------------------------------------------------------------
  // What was not put in
  // ---------------------------------------------------------------------------------------

  /**
   * Excluded values, counted by reason, and missing values, counted apart from them.
   */
  private fun leftOut() {
    // Left-out entries carrying a reason are exclusions; entries without one count as missing.
    val given = figure.results.leftOut.mapNotNull { it.excluded }

    if (given.isNotEmpty()) {
      // Example: reasons ["a", "a", "b"] give a total of 3, with "a" counted 2 and "b" counted 1.
      val reasons = given.groupingBy { it }.eachCount()

      // With a single reason its count is the total, so it is not repeated.
      out += words.count("excluded", given.size, "reasons" to words.series(reasons.map { (reason, n) ->
        if (reasons.size == 1) words.say("reason", "reason" to Markdown.text(reason))
        else words.say("reason.count", "reason" to Markdown.text(reason), "n" to n)
      }))
    }

    // Missing values are counted separately and reported only when there are any.
    val missing = figure.results.leftOut.count { it.excluded == null }
    if (missing > 0) out += words.count("missing", missing)
  }

  /**
   * Expects doses sorted ascending, so first and last give the low and high.
   */
  private fun dosesPlaces(unit: String, doses: List<Double>) = arrayOf(
    "low" to LegendText.dose(doses.first()),
    "high" to LegendText.dose(doses.last()),
    "unit" to unit,
  )

  /** Each fit's text, named by its series when it has one. */
  private fun fitsEach(fits: List<FitOutcome>, text: (FitOutcome) -> String): String =
    words.series(fits.map { f ->
      val t = text(f)
      // A fit with a series is named by it; an unnamed fit's text is used as it stands.
      if (f.series == null) t else words.say("named", "name" to label(f.series!!), "text" to t)
    })

  /**
   * Shared by both line sentences: slope, its error, the figure's level and the slope's interval.
   */
  private fun linePlaces(c: RegressionCoefficient) = arrayOf(
    "slope" to LegendNumbers.fitted(c.estimate),
    "slopese" to LegendNumbers.fittedError(c.se),
    "level" to level,
    "low" to LegendNumbers.fitted(c.ciLow),
    "high" to LegendNumbers.fitted(c.ciHigh),
  )
}
