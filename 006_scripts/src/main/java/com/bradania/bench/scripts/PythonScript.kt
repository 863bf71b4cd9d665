package com.bradania.bench.scripts

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.FitOutcome
import com.bradania.bench.figures.Place
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.Alternative
import com.bradania.bench.records.BoxShape
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeColumns
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.Spread
import com.bradania.bench.records.TTestVariant
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.Whiskers
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.HalfMaximum
import com.bradania.bench.records.XyView
import com.bradania.bench.stats.Ec50Interval
import java.math.BigDecimal
import java.math.RoundingMode
import java.math.MathContext
import kotlin.collections.LinkedHashSet
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Writes the Python script for a [Page]. */
internal class PythonScript(private val page: Page) {

  private val py = PythonSyntax
  private val code = Code(py)
  /**
   * These are the names of the HELPERS entries in use. Because this is a set, a helper asked for
   * twice is still held once, and its place is where it was first added.
   */
  private val helpers = LinkedHashSet<String>()
  /**
   * These are the import lines the chosen helpers need, each kept once in the order it was first
   * added. Several helpers list the same line: p_dunnett, rank_sum_test and kaplan_meier all carry
   * "from scipy import stats", and the set holds it a single time.
   */
  private val imports = LinkedHashSet<String>()

  /**
   * Every figure is written first, though its code ends up last in the file: the imports and
   * helpers above it depend on what the figures ask for.
   */
  fun write(): String {
    val figures = page.stories.mapIndexed { i, story -> Figure(story, i).write() }
    val packages = buildList {
      add("numpy"); add("pandas")
      if (imports.any { "scipy" in it } || helpers.any { IMPORTS_OF[it].orEmpty().any { line -> "scipy" in line } }) add("scipy")
      if (imports.any { "statsmodels" in it }) add("statsmodels")
      add("matplotlib")
      if (page.stories.any { it.reading.isWorkbook }) add("openpyxl")
    }
    head(packages)
    code.blank()
    val lines = linkedSetOf("import numpy as np", "import pandas as pd", "import matplotlib.pyplot as plt")
    lines += listOf("import hashlib", "import logging", "import warnings", "from pathlib import Path")
    lines += imports
    helpers.forEach { lines += IMPORTS_OF[it].orEmpty() }
    // Plain imports first, then the from-imports, as Python style has them.
    code.add(lines.sortedBy { it.startsWith("from") }.joinToString("\n"))

    if (helpers.isNotEmpty()) {
      code.section("Helpers")
      helpers.forEachIndexed { i, name ->
        if (i > 0) code.blank().add("")
        code.add(HELPERS.getValue(name))
      }
    }

    code.section("The page")
    val drawn = page.stories.joinToString("") { it.drawnTexts.joinToString("") }
    // Fonts with the characters Arial lacks come after the figure's own; matplotlib takes each
    // character from the first font in the list that has it.
    val fonts = listOf(page.style.fontFamily, "Arial", "Helvetica") +
      (if (drawn.codePoints().allMatch { Syntax.isInArial(it) }) emptyList() else CJK_FONTS) + "DejaVu Sans"
    code.add(
      """
        logging.getLogger("matplotlib.font_manager").setLevel(logging.ERROR)   # fonts this computer lacks are passed over quietly
        plt.rcParams.update({
            "font.family": "sans-serif",
            "font.sans-serif": ${py.texts(fonts.distinct(), 4)},
            "font.size": ${py.number(page.style.textPt)},
            "axes.spines.top": False,
            "axes.spines.right": False,
            "pdf.fonttype": 42,
        })
      """.trimIndent(),
    )
    code.add("fig = plt.figure(figsize=(${Say.decimals(page.widthIn, 3)}, ${Say.decimals(page.heightIn, 3)}))".padEnd(58) +
      "  # ${Say.decimals(page.widthIn * 25.4, 1)} x ${Say.decimals(page.heightIn * 25.4, 1)} mm")

    figures.forEachIndexed { i, figure ->
      code.blank()
      if (page.isPanels) code.section("Panel ${page.stories[i].letter}" + page.stories[i].title?.let { ": $it" }.orEmpty())
      code.add(figure)
    }
    code.blank().add("fig.savefig(${py.text(page.output("python"))})")
    return code.toString()
  }

  private fun head(packages: List<String>) {
    code.add(Page.FIRST_LINES.replace("LANGUAGE", "Python"))
    page.title?.let { code.comment(it) }
    code.comment("Made from the figure \"${page.name}\". Generated by ${page.software}.")
    code.add("#")
    code.comment(
      "It reads the data ${if (page.isPanels) "files" else "file"}, prints the numbers of the figure's legend " +
        "and writes the figure to ${page.output("python")}.",
    )
    code.comment("To run it: python3 figure.py, in the folder this file is in.")
    code.add("#")
    code.comment("Needs Python 3.10 or newer and the packages ${packages.joinToString(", ")}. Checked with Python ${CheckedWith.PYTHON}" +
      packages.joinToString("") { ", $it ${CheckedWith.pythonPackages.getValue(it)}" } + ".")
    for ((name, sha256) in page.dataFiles) {
      code.comment(name, "Data file: ")
      code.add("#   SHA-256 $sha256")
    }
  }

  /** Asks for a helper function, and for the imports it needs. */
  private fun need(helper: String) {
    helpers.add(helper)
    imports.addAll(IMPORTS_OF[helper].orEmpty())
  }

  /** Asks for scipy's statistics. */
  private fun statistics() {
    imports.add("from scipy import stats")
  }

  private inner class Figure(private val story: Story, private val index: Int) {
    private val out = Code(py)
    private val recipe = story.recipe
    private val test = recipe.test
    private val reading = story.reading
    private val c = recipe.data!!.columns
    private val isWide = recipe.data!!.layout == DataLayout.Wide
    private val computed = story.computed
    private val error = Say.spread(recipe.summary.center, recipe.summary.error)
    private val isTwoWay = story.data is FigureData.TwoFactors
    private val isDose = recipe.kind == FigureKind.DoseResponse
    private val isLogDose = isDose && recipe.data!!.doseIsLog
    private val bySubject = recipe.style.colorBy == ColorBy.Subject

    private val level = py.number(test.confidence)
    private val percent = Say.percent(test.confidence)
    private val several = story.groups.isNotEmpty()
    /** the series index: the loop's for several groups, 0 for a single dataset. */
    private val i = if (several) "i" else "0"
    /** the rows of one series: the loop's for several groups, all the data for one. */
    private val d = if (several) "d" else "data"
    private val said = if (several) "{labels[i]}: " else ""
    private val half = if (recipe.fit.reportAs == HalfMaximum.Ic50) "ic50" else "ec50"
    private val halfName = half.uppercase()
    /** Matplotlib takes widths and sizes in points, as the figure has them. */
    private val lineWidth = py.number(round2(story.linePt))
    private val curveWidth = py.number(round2(story.curvePt))
    private val marker = py.number(round2(story.markerPt))

    private val plotWidthIn = page.cellWidthIn - story.margins.left - story.margins.right
    private val plotHeightIn = page.heightIn / page.rows - story.margins.top - story.margins.bottom

    /** Whether some group's name needs its italics or lines drawn. */
    private val hasDrawnLabels = needsDrawing(story.groups)
    private val drawn = if (hasDrawnLabels) "drawn_labels" else "labels"
    /** the names of the groups on one line each, for keys and notes. */
    private val flat = if (!hasDrawnLabels) "labels" else if (story.groups.any { '\n' in it.markup }) "flat_labels" else "drawn_labels"
    private val subjectCount = story.drawnSubjects.size
    /** Marks are clipped to the plot only where some value lies outside it. */
    private val clip = if (story.isCut) "" else ", clip_on=False"
    private val errorClip = if (story.isErrorCut) "" else ", clip_on=False"
    /** several series in gray are told apart by their dashes. */
    private val dashes = if (story.isGray() && several) ", ls=[\"-\", \"--\", \":\", \"-.\"][i % 4]" else ""
    private val symbolOf = if (several) "${symbol(i, story.groups.size)}[0], ms=${symbol(i, story.groups.size)}[1]" else "\"o\", ms=$marker"

    /** a column of texts converted to numbers (read columns are text, whatever was written in them) */
    private fun number(expression: String): String {
      var e = expression
      if (reading.hasDecimalComma) e = "$e.str.replace(\",\", \".\", regex=False)"
      if (reading.hasTrueMinus) e = "$e.str.replace(${py.text("\u2212")}, \"-\", regex=False)"
      return "pd.to_numeric($e, errors=\"coerce\")"
    }

    /** the column of the raw data frame, written as pandas refers to it. */
    private fun raw(column: String) = py.column("raw", DelimitedText.name(column))

    /** One value for each group's (or cell's) values `v`, as an array. */
    private fun summaryEach(expression: String) = "np.array([$expression for v in values])"

    fun write(): String {
      if (page.isPanels) out.add("# The data") else out.section("The data")
      read()
      prepare()
      out.blank()
      if (page.isPanels) out.add("# The numbers") else out.section("The numbers")
      numbers()
      story.refusals.forEach { out.blank().comment(Say.refused(it)) }
      out.blank()
      if (page.isPanels) out.add("# The drawing") else out.section("The figure")
      draw()
      return out.toString().trimEnd('\n')
    }

    private fun read() {
      if (page.isElsewhere(story)) out.add("# This file is outside the research folder: on another computer, write where it is there.")
      out.add("data_file = ${py.text(page.pathOf(story))}")
      out.add(
        """
        if hashlib.sha256(Path(data_file).read_bytes()).hexdigest() != "${story.results.data!!.sha256}":
            warnings.warn("This is not the data file the figure was made from: the numbers can be others.")
        """,
      )
      out.blank()
      val args = ArrayList<String>()
      args += "data_file"
      if (reading.isWorkbook) {
        reading.sheet?.let { args += "sheet_name=${py.text(it)}" }
        if (reading.hasPlainHeadings) {
          if (reading.headerRow > 1) args += "skiprows=${reading.headerRow - 1}"
        } else {
          args += "header=None"
          if (reading.headerRow > 0) args += "skiprows=${reading.headerRow}"
          args += "names=${py.texts(reading.columns, 4)}"
        }
        args += "nrows=${reading.rowsInFile}"
        args += "usecols=range(${reading.columns.size})"
      } else {
        if (reading.delimiter != ',') args += "sep=${if (reading.delimiter == '\t') "\"\\t\"" else "\";\""}"
        if (reading.hasPlainHeadings) {
          if (reading.linesAboveHeading > 0) args += "skiprows=${reading.linesAboveHeading}"
        } else {
          args += "header=None"
          if (reading.linesAboveRows > 0) args += "skiprows=${reading.linesAboveRows}"
          args += "names=${py.texts(reading.columns, 4)}"
        }
        reading.encoding?.let { args += "encoding=${py.text(it)}" }
      }
      args += "dtype=str"
      args += "keep_default_na=False"
      args += "na_values=${py.texts(reading.missing, 4)}"
      out.add("# Every cell as text, so that nothing is guessed; the numbers are made below.")
      out.add(call(if (reading.isWorkbook) "raw = pd.read_excel" else "raw = pd.read_csv", args))
      reading.filled.forEach {
        out.add("${raw(it)} = ${raw(it)}.ffill()   # its merged cells stand for all their rows")
      }
      reading.respelled.forEach {
        out.add("raw.loc[${raw(it.column)} == ${py.text(it.from)}, ${py.text(it.column)}] = ${py.text(it.to)}   # the same name, written in another way")
      }
      if (reading.excluded.isNotEmpty()) {
        out.blank().add("# Left out of the figure and of the test, and why:")
        reading.excluded.groupBy { it.reason }.forEach { (reason, cells) ->
          cells.forEach {
            out.comment("row ${it.row}, ${it.column}" + (if (it.text.isEmpty()) "" else " (${it.text})") + ": $reason", "  ")
          }
        }
        // The frame counts its rows from 0.
        reading.excluded.filterNot { it.wholeRow }.forEach {
          out.add("raw.loc[${it.position - 1}, ${py.text(it.column)}] = np.nan")
        }
        val entire = reading.excluded.filter { it.wholeRow }.map { it.position - 1 }.distinct()
        if (entire.isNotEmpty()) out.add("raw = raw.drop(index=${py.vector(entire.map { it.toString() })})")
      }
      if (reading.where.isNotEmpty()) {
        out.blank().add("# The rows this figure is about (${story.results.data!!.rowsUsed} of ${story.results.data!!.rowsInFile})")
        out.add("raw = raw[" + reading.where.joinToString(" &\n          ") { (column, values) -> "${raw(column)}.isin(${py.texts(values)})" } + "]")
      }
      out.blank()
    }

    /** `heldText`'s entry: a held parameter as the default of the curve's argument. */
    private fun heldEntry(held: Map.Entry<String, Double?>): String = ", ${held.key}=${py.number(held.value!!)}"

    /** A held parameter in words. */
    private fun comparisonEntry(held: Map.Entry<String, Double?>): String =
      "${if (held.key == "hill") "the Hill slope" else "the ${held.key}"} held at ${py.number(held.value!!)}"

    /** Where the search starts for one series: near the figure's own fit, in the order of [free]. */
    private fun startEntry(free: List<String>, fit: FitOutcome.FourPl): String {
      val r = fit.result
      val values = free.map {
        when (it) {
          "hill" -> -r.b.estimate
          "top" -> r.d.estimate
          "bottom" -> r.c.estimate
          else -> kotlin.math.log10(r.e.estimate)
        }
      }
      return "(" + values.joinToString(", ") { py.number(BigDecimal(it).round(MathContext(3)).toDouble()) } + ")"
    }

    private fun doseStart(free: List<String>, fit: FitOutcome.FourPl): String = startEntry(free, fit)

    /** Fits one series, prints its numbers and the confidence interval of its half-maximal dose. */
    private fun seriesBlock(
      bySeries: List<FitOutcome.FourPl?>,
      fits: List<FitOutcome.FourPl>,
      held: Map<String, Double?>,
      free: List<String>,
      block: Code,
    ) {
      block.add("log_dose, y = $d[\"log_dose\"].to_numpy(), $d[\"y\"].to_numpy()")
      // A dose of zero is -inf as a logarithm, where the curve is at its end; curve_fit refuses it unless told.
      val zero = if (!isLogDose && computed.cells.any { it.x == 0.0 }) ", check_finite=False" else ""
      block.add("fits[$i] = curve_fit(curve, log_dose, y, p0=${if (several) "starts[i]" else "start"}$zero)[0]")
      val names = free.mapIndexed { k, name ->
        when (name) {
          "log_$half" -> "$halfName {10 ** fits[$i][$k]:.6g}"
          "hill" -> "Hill slope {fits[$i][$k]:.6g}"
          else -> "$name {fits[$i][$k]:.6g}"
        }
      }
      block.add("print(f\"$said${names.joinToString(", ")}\")")
      block.profile(if (several) bySeries.filterNotNull() else fits, held, free)
      block.add("print(f\"$said$halfName $percent CI {low_end:.6g} to {high_end:.6g}\")")
    }

    /** A number in the profile's code. */
    private fun profileNumber(v: Double): String = py.number(v)

    /** What is left of [y] once the free ends, the columns of [design], are fitted by least squares. */
    private fun profileRest(design: String, y: String): String =
      "design = $design\nrest = $y - design @ np.linalg.lstsq(design, $y, rcond=None)[0]"

    /** One end of the interval: where `worse` comes back to 0, searched outwards from the fitted value. */
    private fun profileEnd(notes: List<Ec50Interval>, fits: List<FitOutcome.FourPl>, low: Boolean): String {
      need("solve_outwards")
      val end = if (low) "low_end" else "high_end"
      // An end the figure found open stays open here too: the search gives up past 100 log units.
      val open = notes.size == fits.size && notes.all { (if (low) it.low else it.high) == null }
      return "$end = 10 ** solve_outwards(worse, fits[$i][0], ${if (low) "-0.1" else "0.1"})" +
        if (open) "   # the figure found no end here either" else ""
    }

    /** The survival lines of one series. */
    private fun survivalBlock(b: Code, block: Code) {
      block.indented(b, "")
    }

    /** A dose-response figure: the points or the means at each dose, and the fitted curves. */
    private fun doses() {
      val x = story.x!!
      if (story.hasZeroPlace) {
        out.add("zero_at = ${py.number(BigDecimal(x.min / 5).round(MathContext(2)).toDouble())}".padEnd(58) +
          "  # a dose of zero has no place on a logarithmic axis; it stands left of the break")
      }
      frame(null)
      out.blank()
      if (several) symbols()
      val fits = computed.fits.filterIsInstance<FitOutcome.FourPl>()
      if (story.hasZeroPlace) {
        out.add("data.loc[data[\"x\"] == 0, \"x\"] = zero_at" + if (recipe.style.showPoints) "" else "\nat_x.loc[at_x[\"x\"] == 0, \"x\"] = zero_at")
      }
      val curveX = if (x.isLog) "np.geomspace(${py.number(x.min)}, ${py.number(x.max)}, 200)"
        else "np.linspace(${py.number(x.min)}, ${py.number(x.max)}, 200)"
      if (fits.isNotEmpty()) out.add("curve_x = $curveX")
      eachSeries {
        if (recipe.style.showPoints) add(points("$d[\"x\"]", "$d[\"y\"]"))
        else {
          add("m = " + if (several) "at_x[at_x[\"group\"] == group]" else "at_x")
          add(points("m[\"x\"]", "m[\"center\"]"))
          if (error != Spread.None) {
            need("error_bar")
            add(errorBarCall("m[\"x\"]", "m[\"low\"]", "m[\"high\"]", cap("m[\"x\"]"), "colors[$i]"))
          }
        }
        if (fits.isNotEmpty()) {
          val logDose = if (isLogDose) "curve_x" else "np.log10(curve_x)"
          val draw = "ax.plot(curve_x, curve($logDose, *fits[$i]), color=line_colors[$i], lw=$curveWidth$dashes, zorder=2)"
          // A linear axis that starts at a dose of zero starts the curve at its logarithm, -inf.
          add("if $i in fits:\n    " + if (isLogDose || x.min > 0) draw else "with np.errstate(divide=\"ignore\"):\n        $draw")
        }
      }
      if (several) key(if (fits.isEmpty()) "points" else "both")
      if (recipe.style.showNotes && fits.isNotEmpty()) {
        val unit = recipe.data!!.units["dose"]?.takeIf { it.isNotBlank() }?.let { " " + Syntax.plain(it) } ?: ""
        val name = "${halfName.dropLast(2)}\$_{{50}}\$"
        out.add("notes = [f\"${if (several) "{$flat[k]}: " else ""}$name = {three_digits(10 ** fit[0])}${unit.replace("{", "{{").replace("}", "}}")}\" for k, fit in fits.items()]")
        need("three_digits")
        notes()
      }
    }

    /** A survival figure: the steps of each curve, with the censored times marked. */
    private fun survival() {
      frame(null)
      out.blank()
      // The curves are shares; an axis that goes past 1 shows them as percentages.
      val scale = if (story.y.max > 1.5) " * 100" else ""
      eachSeries {
        add("curve = curves[$i]")
        add("ax.step(np.r_[0, curve[\"time\"]], np.r_[1, curve[\"survival\"]]$scale, where=\"post\", color=line_colors[$i], lw=$curveWidth$dashes)")
        add("censored = curve[curve[\"censored\"] > 0]")
        add("ax.plot(censored[\"time\"], censored[\"survival\"]$scale, \"|\", color=line_colors[$i], ms=$marker$clip)")
      }
      if (several) key("lines")
    }

        /// One Python call, set out over several lines when it runs past 112 characters and no
        /// argument spans lines itself: the arguments are then packed onto lines of their own.
        private fun call(function: String, arguments: List<String>): String {
            val oneLine = "$function(${arguments.joinToString(", ")})"
            if (oneLine.length <= 112 || arguments.any { '\n' in it }) return oneLine
            val lines = mutableListOf(StringBuilder())
            for (argument in arguments) {
                // The 6 covers the four-space indent, the space before the argument and its comma,
                // so a packed line stays within 112. An argument longer than that still gets a
                // line of its own.
                if (lines.last().isNotEmpty() && lines.last().length + argument.length + 6 > 112)
                    lines += StringBuilder()
                if (lines.last().isNotEmpty()) lines.last().append(' ')
                lines.last().append(argument).append(',')
            }
            // Every argument keeps its comma, the last one too, which Python accepts inside a
            // call.
            return "$function(\n${lines.joinToString("\n") { "    $it" }}\n)"
        }

        /// A list of texts assigned to `variable`, with `about` as its comment: at the end of
        /// the line, or above it when the list runs over several lines.
        private fun names(variable: String, texts: List<String>, about: String) {
            val line = "$variable = ${py.texts(texts)}"
            // Padding to 58 lines up the end-of-line comments one below another.
            out.add(if ('\n' in line) "# $about\n$line" else line.padEnd(58) + "  # $about")
        }

        /// The groups of the figure, by the name the data gives them and as the figure names
        /// them.
        private fun groupNames(column: String?, plural: String = "groups", variable: String = "groups",
                               labels: String = "labels", items: List<Category> = story.groups) {
            // In the wide layout the group names are the column names themselves, so they need no
            // spelling from a column.
            names(variable, items.map { it.name.let { n -> if (column == null) n else reading.spelling(column, n) } }, "the $plural in the data, in the order of the figure")
            names(labels, items.map { Syntax.plain(it.markup) }, "and in the figure")
            // The identity check limits drawn_labels to the figure's groups, never to the
            // conditions passed in.
            if (items === story.groups && hasDrawnLabels) {
                out.add("drawn_labels = ${py.vector(items.map { py.label(it.markup) })}".padEnd(58) +
                        "  # the same for matplotlib, with their italics and lines")
                if (items.any { '\n' in it.markup })
                    out.add("flat_labels = [label.replace(\"\\n\", \" \") for label in drawn_labels]")
            }
        }

        private fun colors(all: List<Color> = story.colors) =
            out.add("colors = ${py.texts(all.map { it.hex })}")

        /// The lines are drawn a little darker so that they can be seen on the white of the
        /// figure; when nothing is darker, the colours stand for both.
        private fun lineColors() {
            val dark = story.colors.map { it.onWhite().hex }
            // Equal hex lists mean onWhite darkened nothing, so no second list is written.
            if (dark == story.colors.map { it.hex }) out.add("line_colors = colors")
            else out.add("line_colors = ${py.texts(dark)}".padEnd(58) + "  # a little darker, to be seen on white")
        }

        /// The names, colours and data lines of the figure, ending in `values`, one array per
        /// group (or per cell); curves and survival data are written by their own parts.
        private fun prepare() {
            when (val d = story.data) {
                is FigureData.Columns -> {
                    groupNames(if (isWide) null else c.group)
                    colors()
                    out.blank()
                    if (isWide) {
                        // Each group drops its own blanks, so the arrays can differ in length.
                        out.add("values = [${number("raw[group].dropna()")}.to_numpy() for group in groups]")
                        if (bySubject) out.add("who = [raw.loc[raw[group].notna(), ${py.text(DelimitedText.name(c.subject!!))}].to_list() for group in groups]".padEnd(60) + "  # whose they are")
                    } else {
                        // Only a missing value drops a row; a missing group or subject keeps it.
                        out.add(call("data = pd.DataFrame", listOf("{\"group\": ${raw(c.group!!)}, \"value\": ${number(raw(c.value!!))}${if (bySubject) ", \"subject\": ${raw(c.subject!!)}" else ""}}")) +
                                ".dropna(subset=[\"value\"])")
                        out.add("values = [data.loc[data[\"group\"] == group, \"value\"].to_numpy() for group in groups]")
                        if (bySubject) out.add("who = [data.loc[data[\"group\"] == group, \"subject\"].to_list() for group in groups]".padEnd(60) + "  # whose they are")
                    }
                }
                is FigureData.Paired -> {
                    groupNames(if (isWide) null else c.condition, "conditions")
                    colors()
                    out.blank()
                    out.add("# A row for each subject, a column for each condition")
                    if (isWide) {
                        // A subject is kept while it has a value for at least one condition.
                        out.add("pairs = pd.DataFrame({group: ${number("raw[group]")} for group in groups}).dropna(how=\"all\")")
                        if (bySubject) out.add("subjects = ${c.subject?.let { "raw.loc[pairs.index, ${py.text(DelimitedText.name(it))}].to_list()" } ?: "[str(row + 1) for row in pairs.index]"}")
                    } else {
                        out.add("long = pd.DataFrame({\"subject\": ${raw(c.subject!!)}, \"condition\": ${raw(c.condition!!)}, \"value\": ${number(raw(c.value!!))}}).dropna()")
                        // pivot sorts its rows and columns, so .loc puts the subjects back in
                        // their first-seen order and the conditions in the order of the figure. A
                        // subject measured twice in one condition makes pivot fail.
                        out.add("pairs = long.pivot(index=\"subject\", columns=\"condition\", values=\"value\").loc[long[\"subject\"].unique(), groups]")
                        if (bySubject) out.add("subjects = pairs.index.to_list()")
                    }
                    // Blanks are dropped per condition, so a subject missing one condition
                    // shortens only that array.
                    out.add("values = [pairs[group].dropna().to_numpy() for group in groups]")
                }
                is FigureData.TwoFactors -> {
                    groupNames(if (isWide) null else c.group)
                    groupNames(c.condition, "conditions", "conditions", "condition_labels", story.conditions)
                    colors()
                    out.blank()
                    if (isWide) {
                        wideSeries("\"condition\": ${raw(c.condition!!)}", "value")
                    } else {
                        out.add("data = pd.DataFrame({\"group\": ${raw(c.group!!)}, \"condition\": ${raw(c.condition!!)}, \"value\": ${number(raw(c.value!!))}}).dropna()")
                    }
                    out.add("# The groups of the first condition, then those of the second, ...")
                    // Condition is the outer loop: with 3 groups, values[3] is the first group
                    // under the second condition. cell_labels follows the same order.
                    out.add("values = [data.loc[(data[\"group\"] == group) & (data[\"condition\"] == condition), \"value\"].to_numpy()\n          for condition in conditions for group in groups]")
                    out.add("cell_labels = [f\"{label}, {condition}\" for condition in condition_labels for label in labels]")
                }
                is FigureData.Curves -> curves()
                is FigureData.Survival -> survivalData(d)
            }
        }

        /// The replicate columns of each group are stacked into one long frame, with `place`
        /// as an extra column beside the values.
        private fun wideSeries(place: String, value: String) {
            val series = c.series!!
            // first throws when a group has no matching entry in the series.
            val columns = story.groups.map { g -> py.texts(series.entries.first { DelimitedText.name(it.key) == g.name }.value.map { DelimitedText.name(it) }) }
            out.add("# The columns of each group")
            // Adds 2 per group for the separator; under 92 the list fits on one line after
            // "replicates = [".
            val row = columns.sumOf { it.length + 2 }
            out.add("replicates = [${if (row < 92) columns.joinToString(", ")
                                    else "\n" + columns.joinToString("") { "    $it,\n" }}]")
            out.add("data = pd.concat([pd.DataFrame({\"group\": group, $place, \"$value\": ${number("raw[column]")}})\n" +
                    "                  for group, columns in zip(groups, replicates) for column in columns]).dropna()")
        }



        private fun curves() {
            val xColumn = if (isDose) c.dose!! else c.x!!
            val yColumns = if (isDose) c.response else c.y
            // Wide data takes its group names from the column headers, so no group column is
            // passed.
            if (story.groups.isNotEmpty()) groupNames(if (isWide) null else c.group)
            colors()
            lineColors()
            out.blank()
            val x = number(raw(xColumn))
            if (isWide && c.series != null) {
                wideSeries("\"x\": $x", "y")
            } else if (isWide) {
                out.add("replicates = ${py.texts(yColumns!!.map { DelimitedText.name(it) })}")
                // Stacks one frame per replicate column, each with the same x, into a single long
                // table. Empty cells are dropped afterwards.
                out.add("data = pd.concat([pd.DataFrame({\"x\": $x, \"y\": ${number("raw[column]")}}) " +
                    "for column in replicates]).dropna()")
            } else {
                val group = c.group?.let { "\"group\": ${raw(it)}, " }.orEmpty()
                out.add("data = pd.DataFrame({${group}\"x\": $x, \"y\": ${number(raw(yColumns!!.single()))}}).dropna()")
            }
            // NumPy warns on the logarithm of zero; errstate quiets that for this one line.
            when {
                isLogDose -> out.add("data[\"log_dose\"] = data[\"x\"]".padEnd(58) +
                    "  # the file has the doses as logarithms already")
                isDose -> {
                    // The errstate wrapper is written only when some dose is exactly zero, so
                    // scripts without a zero dose stay plain.
                    val hasZero = computed.cells.any { it.x == 0.0 }
                    if (hasZero) {
                        out.add("with np.errstate(divide=\"ignore\"):\n" +
                            "    data[\"log_dose\"] = np.log10(data[\"x\"])  # -inf for a dose of zero")
                    } else {
                        out.add("data[\"log_dose\"] = np.log10(data[\"x\"])")
                    }
                }
            }
        }

        private fun survivalData(d: FigureData.Survival) {
            if (story.groups.isNotEmpty()) groupNames(if (isWide) null else c.group)
            colors()
            lineColors()
            out.blank()
            val events = d.groups
                .flatMap { g ->
                    g.subjects.filter { it.isEvent }
                        .map { s ->
                            reading.textAt(s.time.row, if (isWide) g.category!!.name else c.event!!)
                        }
                }
                .distinct()
            val time = number(raw(c.time!!))
            if (isWide) {
                out.add("data = pd.concat([pd.DataFrame({\"group\": group, \"time\": $time, " +
                    "\"what\": raw[group]}) for group in groups]).dropna()")
            } else {
                val group = c.group?.let { "\"group\": ${raw(it)}, " }.orEmpty()
                out.add("data = pd.DataFrame({${group}\"time\": $time, \"what\": " +
                    "${raw(c.event!!)}}).dropna()")
            }
            // Padding to 58 characters lines up the trailing comments in the generated script.
            out.add("data[\"event\"] = data[\"what\"].isin(${py.texts(events)})".padEnd(58) +
                "  # the others are censored")
            val survival = computed.survival!!
            // Rounding is written only when the survival computation merged near-equal times, so
            // the script's times match its steps.
            if (survival.timesMerged > 0) {
                out.comment("${survival.timesMerged} of the times differ from others only by rounding " +
                    "(0.1 + 0.2 and 0.3). They are the same time.")
                out.add("data[\"time\"] = data[\"time\"].round(${decimalsThatMerge(d)})")
            }
        }

        // Finds the most decimals at which rounding leaves as many distinct times as the computed
        // curves have distinct step times. For example, 0.1 + 0.2 (0.30000000000000004) and 0.3
        // become one time at 14 digits. If no digit count from 14 down to 0 gives that count, the
        // figure is refused.
        private fun decimalsThatMerge(d: FigureData.Survival): Int {
            val times = d.groups.flatMap { g -> g.subjects.map { it.time.value } }.distinct()
            val steps = computed.survival!!.curves.flatMap { curve -> curve.steps.map { it.time } }.distinct().size
            for (digits in 14 downTo 0) {
                val rounded = times.map {
                    // BigDecimal(double) takes the exact binary value, so HALF_EVEN rounds that
                    // value rather than its printed form.
                    BigDecimal(it).setScale(digits, RoundingMode.HALF_EVEN).toDouble()
                }
                if (rounded.distinct().size == steps) return digits
            }
            throw NoScript(ScriptRefusal.DataForm,
                "the times that differ only by rounding cannot be brought together by rounding them")
        }

        private fun numbers() {
            when (story.data) {
                is FigureData.Columns, is FigureData.Paired, is FigureData.TwoFactors -> {
                    summary(if (isTwoWay) "cell_labels" else "labels")
                    when (val t = computed.test) {
                        is TestOutcome.T -> tTest(t)
                        is TestOutcome.MannWhitney -> mannWhitney(t)
                        is TestOutcome.SignedRank -> signedRank(t)
                        is TestOutcome.OneWay -> oneWay(t)
                        is TestOutcome.WelchOneWay -> {
                            imports.add("from statsmodels.stats.oneway import anova_oneway")
                            out.blank().add("""
                                test = anova_oneway(values, use_var="unequal")
                                print(f"Welch's one-way ANOVA: F({test.df_num:.6g}, {test.df_denom:.6g}) = {test.statistic:.6g}, P = {test.pvalue:.6g}")
                                """)
                        }
                        is TestOutcome.Kruskal -> kruskal(t)
                        is TestOutcome.TwoWay -> twoWay(t)
                        else -> {}
                    }
                }
                is FigureData.Curves -> curveNumbers()
                is FigureData.Survival -> survivalNumbers()
            }
        }

        /**
         * One line per group with its n, its center and its spread.
         */
        private fun summary(labels: String) {
            // Box and violin figures always report quartiles, whatever spread the recipe names.
            if (recipe.kind == FigureKind.BoxViolin) {
                out.add("""
                    quartiles = [np.percentile(v, [25, 50, 75]) for v in values]
                    for label, v, (q1, median, q3) in zip($labels, values, quartiles):
                        print(f"{label}: n = {len(v)}, median {median:.6g}, quartiles {q1:.6g} and {q3:.6g}")
                    """)
                return
            }
            val center = Say.center(recipe.summary.center)
            out.add("n = ${summaryEach("len(v)")}")
            out.add("center = ${summaryEach("np.$center(v)")}")
            // A group of fewer than two has no standard deviation; the guard is only written when there is such a group.
            val anyBelowTwo = computed.cells.any { it.n < 2 }
            // The guard gives NaN instead of a warning for a group of one.
            val sd = if (anyBelowTwo) "np.std(v, ddof=1) if len(v) > 1 else np.nan" else "np.std(v, ddof=1)"
            val single = if (anyBelowTwo) " if len(v) > 1 else [np.nan, np.nan]" else ""
            val ends = "low, high = center - error, center + error"
            val said = when (error) {
                // Each branch writes its lines and returns the f-string fragment that the
                // per-group print appends.
                Spread.Sd -> { out.add("error = ${summaryEach(sd)}\n$ends"); ", SD {error[k]:.6g}" }
                Spread.Sem -> { out.add("error = ${summaryEach(sd)} / np.sqrt(n)\n$ends"); ", SEM {error[k]:.6g}" }
                Spread.Ci95 -> {
                    statistics()
                    out.add("sem = ${summaryEach(sd)} / np.sqrt(n)")
                    // A single value would give zero degrees of freedom. Clamping to 1 keeps t.ppf
                    // defined, and the NaN sem still makes the interval NaN.
                    out.add("error = stats.t.ppf(0.975, ${if (anyBelowTwo) "np.maximum(n - 1, 1)" else "n - 1"}) * sem".padEnd(58) +
                        "  # half of the 95% confidence interval of the mean\n$ends")
                    ", 95% CI {low[k]:.6g} to {high[k]:.6g}"
                }
                Spread.Iqr -> {
                    out.add("low, high = np.array([np.percentile(v, [25, 75])$single for v in values]).T")
                    ", quartiles {low[k]:.6g} and {high[k]:.6g}"
                }
                Spread.Range -> {
                    out.add("low, high = np.array([[v.min(), v.max()]$single for v in values]).T")
                    ", range {low[k]:.6g} to {high[k]:.6g}"
                }
                Spread.None -> ""
            }
            out.add("for k, label in enumerate($labels):\n    " +
                "print(f\"{label}: n = {n[k]}, $center {center[k]:.6g}$said\")")
        }

        // With reversed set, the test receives the groups in the opposite order, so less and
        // greater swap. Two-sided is unchanged.
        private fun alternative(reversed: Boolean): String = when (test.alternative) {
            Alternative.TwoSided -> "two-sided"
            Alternative.Less -> if (reversed) "greater" else "less"
            Alternative.Greater -> if (reversed) "less" else "greater"
        }

        private fun oneSidedNote() {
            if (test.alternative == Alternative.TwoSided) return
            val side = if (test.alternative == Alternative.Less) "smaller" else "larger"
            val first = if (recipe.kind == FigureKind.Paired) "condition" else "group"
            out.comment("One-sided: the values of the first $first are the $side ones.")
        }


        private fun tTest(t: TestOutcome.T) {
            statistics(); out.blank()
            val isPaired = recipe.kind == FigureKind.Paired
            val name = if (isPaired) "Paired t-test"
                       else if (test.variant == TTestVariant.Student) "Student's t-test" else "Welch's t-test"
            oneSidedNote()
            if (isPaired) completePairs() else out.add("first, second = values")
            // scipy's default is two-sided, so no argument is written for it.
            val side = if (test.alternative == Alternative.TwoSided) "" else ", alternative=\"${alternative(true)}\""
            // Arguments go as (second, first) so the statistic and interval refer to second -
            // first, as printed.
            out.add(
                if (isPaired) "test = stats.ttest_rel(second, first$side)"
                else "test = stats.ttest_ind(second, first, equal_var=${py.flag(test.variant == TTestVariant.Student)}$side)",
            )
            if (isPaired) out.add("ci = test.confidence_interval($level)\ndf = test.df")
            else {
                // scipy's ttest_ind gives its degrees of freedom and interval only from 1.11 on;
                // statsmodels gives the same in every version.
                imports += "from statsmodels.stats.weightstats import CompareMeans"
                val usevar = if (test.variant == TTestVariant.Student) "pooled" else "unequal"
                val sides = when (test.alternative) {
                    Alternative.TwoSided -> "two-sided"
                    else -> if (alternative(true) == "less") "smaller" else "larger"
                }
                out.add("compare = CompareMeans.from_data(second, first)\n" +
                    "df = compare.ttest_ind(alternative=\"$sides\", usevar=\"$usevar\")[2]\n" +
                    "ci = compare.tconfint_diff(alpha=1 - $level, alternative=\"$sides\", usevar=\"$usevar\")")
            }
            out.add("""
                print(f"$name: t({df:.6g}) = {test.statistic:.6g}, P = {test.pvalue:.6g}")
                print(f"{labels[1]} - {labels[0]}: difference {${if (isPaired) "np.mean(second - first)" else "second.mean() - first.mean()"}:.6g} ($percent CI {ci[0]:.6g} to {ci[1]:.6g})")
                """)
        }

        // `subjects` must be set for paired data or `!!` throws. `dropna` is written only when
        // some drawn subjects lack a value.
        private fun completePairs() {
            computed.subjects!!.let {
                val incomplete = it.drawn - it.complete
                out.add(
                    "first, second = pairs${if (incomplete > 0) ".dropna()" else ""}.to_numpy().T"
                            + if (incomplete > 0) "   # the test needs both values of a subject" else "",
                )
            }
        }

        private fun mannWhitney(t: TestOutcome.MannWhitney) {
            out.blank(); oneSidedNote(); out.add("first, second = values")
            when (t.result.method) {
                "exact_conditional" -> { need("rank_sum_test"); out.add("u, p = rank_sum_test(first, second, \"${alternative(false)}\")") }
                "exact" -> { statistics(); out.add("u, p = stats.mannwhitneyu(first, second, alternative=\"${alternative(false)}\", method=\"exact\")") }
                else -> {
                    statistics(); out.add("# The normal approximation, with the continuity correction")
                    out.add("u, p = stats.mannwhitneyu(first, second, alternative=\"${alternative(false)}\", method=\"asymptotic\")")
                }
            }
            // scipy returns U for the first sample, hence `labels[0]`.
            out.add("print(f\"Mann-Whitney test: U = {u:.6g} for {labels[0]}, P = {p:.6g}\")")
        }

        private fun signedRank(t: TestOutcome.SignedRank) {
            out.blank(); oneSidedNote(); completePairs()
            if (t.result.method == "exact_conditional") {
                need("signed_rank_test"); out.add("v, p = signed_rank_test(first - second, \"${alternative(false)}\")")
            } else {
                statistics(); out.add("difference = first - second")
                // Zero differences are dropped before ranking, so V ranks only nonzero
                // differences.
                if (t.result.zeros > 0) out.add("difference = difference[difference != 0]")
                out.add("v = stats.rankdata(abs(difference))[difference > 0].sum()")
                if (t.result.method != "exact") out.add("# The normal approximation, with the continuity correction")
                out.add(
                    "p = stats.wilcoxon(difference, alternative=\"${alternative(false)}\", " +
                        (if (t.result.method == "exact") "method=\"exact\"" else "method=\"asymptotic\", correction=True") + ").pvalue",
                )
            }
            out.add("print(f\"Wilcoxon signed-rank test: V = {v:.6g}, P = {p:.6g}\")")
        }

        private fun oneWay(t: TestOutcome.OneWay) {
            statistics(); out.blank().add("""
                test = stats.f_oneway(*values)
                df = n.sum() - len(groups)
                print(f"One-way ANOVA: F({len(groups) - 1}, {df}) = {test.statistic:.6g}, P = {test.pvalue:.6g}")
                """)
            t.comparisons?.let { comparisons(it) }
        }

        private fun comparisons(c: Comparisons) {
            statistics()
            val labels = if (isTwoWay) "cell_labels" else "labels"
            out.blank().comment("${Say.comparisons(c)}.")
            pairs(c, if (isTwoWay) "cells" else "groups")
            // scipy's `tukey_hsd` is used only for one factor. Two-way Tukey goes through the
            // studentized range with the model's residual mean square.
            if (!isTwoWay && c.method.startsWith("tukey")) {
                out.add("""
                    tukey = stats.tukey_hsd(*values)
                    ci = tukey.confidence_interval($level)
                    difference, p, low_end, high_end = (table[i, j] for table in (tukey.statistic, tukey.pvalue, ci.low, ci.high))
                    """)
            } else {
                out.add("means = np.array([v.mean() for v in values])")
                out.add("# What the ANOVA leaves unexplained, from all the data")
                // The one-way branch divides by `df`, which the ANOVA step writes earlier in the
                // script as n.sum() - len(groups).
                out.add("mean_square = " + (if (isTwoWay) "fit.mse_resid" else "sum(((v - v.mean()) ** 2).sum() for v in values) / df"))
                out.add("difference = means[i] - means[j]\nse = np.sqrt(mean_square * (1 / n[i] + 1 / n[j]))\nt = abs(difference) / se")
                val k = c.family
                when (c.method) {
                    "sidak" -> out.add(
                        ("p = -np.expm1($k * np.log1p(-2 * stats.t.sf(t, df)))").padEnd(58) +
                            "  # 1 - (1 - P)^$k, also right for very small P\n" +
                            "margin = stats.t.isf((1 - $level ** (1 / $k)) / 2, df) * se",
                    )
                    "bonferroni" -> out.add(
                        "p = np.minimum(1, $k * 2 * stats.t.sf(t, df))\n" +
                            "margin = stats.t.isf((1 - $level) / $k / 2, df) * se",
                    )
                    "dunnett" -> dunnett(c)
                    else -> {
                        // Number of means in one family. With 3 groups and 2 conditions, AllCells
                        // gives 6.
                        val m = if (c.compared == Comparisons.Compared.AllCells) story.groups.size * story.conditions.size
                                else if (c.compared == Comparisons.Compared.WithinEachCondition) story.groups.size else story.conditions.size
                        // For unequal sizes, q = |difference| / sqrt(MS / 2 * (1/n_i + 1/n_j)),
                        // which is t * sqrt(2).
                        out.add(("p = stats.studentized_range.sf(t * np.sqrt(2), $m, df)").padEnd(58) + "  # $m means in a family")
                        out.add("margin = stats.studentized_range.ppf($level, $m, df) / np.sqrt(2) * se")
                    }
                }
                out.add("low_end, high_end = difference - margin, difference + margin")
            }
            out.add("""
                for k in range(len(p)):
                    print(f"{$labels[i[k]]} - {$labels[j[k]]}: difference {difference[k]:.6g} "
                          f"($percent CI {low_end[k]:.6g} to {high_end[k]:.6g}), P = {p[k]:.6g}")
                """)
        }

        // Cells are numbered condition first. With 3 groups, condition 1 and group 2 give 1 * 3 +
        // 2 = 5. This must match the order of `cell_labels` in the script.
        private fun cellOf(p: Place): Int =
            if (isTwoWay) story.conditionIndex(p.condition) * story.groups.size + story.groupIndex(p.group)
            else story.groupIndex(p.group)

        private fun pairs(c: Comparisons, what: String) {
            val name = if (what == "cells") "cell_labels" else "groups"
            out.add("# Each a ${if (what == "cells") "cell" else "group"} and the one it is compared with, by their places in `$name`")
            out.add("i, j = np.array(" + py.vector(c.lines.map { "(${cellOf(it.of)}, ${cellOf(it.against)})" }) + ").T")
        }

        private fun dunnett(c: Comparisons) {
            // Correlation term of Dunnett's distribution. With n_i = n_j = 10 it is sqrt(0.5),
            // about 0.707.
            need("p_dunnett"); need("q_dunnett"); out.add("share = np.sqrt(n[i] / (n[i] + n[j]))")
            // When the family equals the number of lines, all comparisons form one family.
            // Otherwise the lines are cut into consecutive blocks of `family` each, and each block
            // gets its own P values and margins. This needs the line count to be a multiple of
            // `family`, or `reshape` fails when the script runs.
            if (c.family == c.lines.size) out.add(
                "p = np.array([p_dunnett(value, share, df) for value in t])\n" +
                    "margin = q_dunnett(1 - $level, share, df) * se",
            ) else out.add("""
                    p, margin = np.zeros(len(t)), np.zeros(len(t))
                    for family in np.arange(len(t)).reshape(-1, ${c.family}):
                        p[family] = [p_dunnett(value, share[family], df) for value in t[family]]
                        margin[family] = q_dunnett(1 - $level, share[family], df) * se[family]
                    """)
        }

        private fun kruskal(t: TestOutcome.Kruskal) {
            statistics(); out.blank().add("test = stats.kruskal(*values)\n" +
                "print(f\"Kruskal-Wallis test: H({len(groups) - 1}) = {test.statistic:.6g}, P = {test.pvalue:.6g}\")")
            val c = t.comparisons ?: return
            out.blank().comment("${Say.comparisons(c)}: from the ranks among all the values."); pairs(c, "groups")
            // Mean ranks come from one ranking of all values, with a tie correction in the
            // variance. With n = [3, 4, 5], `np.cumsum(n)[:-1]` splits the ranks at 3 and 7.
            out.add("""
                n = np.array([len(v) for v in values])
                ranks = np.split(stats.rankdata(np.concatenate(values)), np.cumsum(n)[:-1])
                mean_rank = np.array([r.mean() for r in ranks])
                total = n.sum()
                ties = np.unique(np.concatenate(values), return_counts=True)[1]
                variance = total * (total + 1) / 12 - (ties**3 - ties).sum() / (12 * (total - 1))
                z = (mean_rank[i] - mean_rank[j]) / np.sqrt(variance * (1 / n[i] + 1 / n[j]))
                p_before = 2 * stats.norm.sf(abs(z))
                """)
            // The adjustment name is passed to statsmodels as it stands.
            if (c.adjustment == "none") out.add("p = p_before") else {
                imports += "from statsmodels.stats.multitest import multipletests"
                out.add("p = multipletests(p_before, method=\"${c.adjustment}\")[1]")
            }
            out.add("for k in range(len(p)):\n    print(f\"{labels[i[k]]} - {labels[j[k]]}: z = {z[k]:.6g}, " +
                "P = {p[k]:.6g} (before the correction {p_before[k]:.6g})\")")
        }

        private fun twoWay(t: TestOutcome.TwoWay) {
            imports += "from statsmodels.formula.api import ols"; imports += "from statsmodels.stats.anova import anova_lm"
            // "type_iii" becomes "iii".
            val full = t.result.interaction != null; val type = t.result.method.removePrefix("type_")
            out.blank().comment(
                "Two-way ANOVA ${if (full) "with the interaction" else "without an interaction"}, " +
                    "type ${type.uppercase()} sums of squares" +
                    (if (type == "iii") " (they need sum-to-zero contrasts, not the usual ones)" else "") + ".",
            )
            // Sum-to-zero contrasts are used only for type III.
            val (g, cond) = if (type == "iii") "C(group, Sum)" to "C(condition, Sum)" else "C(group)" to "C(condition)"
            out.add("fit = ols(\"value ~ $g ${if (full) "*" else "+"} $cond\", data=data).fit()")
            val effects = listOfNotNull(factorName(c.group, "group"), factorName(c.condition, "condition"),
                if (full) "interaction" else null)
            // `getValue` throws for any type other than i, ii or iii. Type III tables carry an
            // Intercept row that is dropped so the rows line up with `effects`. `zip` stops at the
            // shorter list, which leaves out the Residual row.
            out.add("table = anova_lm(fit, typ=${mapOf("i" to 1, "ii" to 2, "iii" to 3).getValue(type)})" +
                if (type == "iii") ".drop(\"Intercept\")" else "")
            out.add("df = int(fit.df_resid)")
            out.add("for name, effect in zip(${py.texts(effects)}, table.itertuples()):\n" +
                "    print(f\"{name}: F({effect.df:.0f}, {df}) = {effect.F:.6g}, P = {effect[-1]:.6g}\")")
            t.comparisons?.let { comparisons(it) }
        }

        // The column's name on one line, or the fallback when there is none.
        private fun factorName(column: String?, otherwise: String): String =
            column?.let { Syntax.oneLine(it) }?.takeIf(String::isNotEmpty) ?: otherwise

        private fun eachSeries(block: Code.() -> Unit) {
            val lines = Code(py).apply(block)
            if (!several) out.indented(lines, "") else {
                out.add("for i, group in enumerate(groups):")
                // Each pass rebinds `d` to that group's rows for the block below.
                out.add("    d = data[data[\"group\"] == group]")
                out.indented(lines, "    ")
            }
        }

        private fun curveNumbers() {
            // Values by x are written before the early return, so they appear even with no fit and
            // no test.
            if (isDose || recipe.style.view == XyView.TimeCourse) byX()
            if (computed.fits.isEmpty() && computed.test == null) return
            if (isDose) { doseNumbers(); return }
            out.blank()
            if (computed.test != null && recipe.style.showNotes) out.add("notes = []")
            val line = computed.fits.isNotEmpty()
            if (line) { imports += "from statsmodels.formula.api import ols"; out.add("fits = {}") }
            eachSeries {
                if (line) {
                    add("fits[$i] = ols(" + "\"y ~ x\"" + ", data=$d).fit()")
                    add("r2 = fits[$i].rsquared")
                }
                when (val x = computed.test) {
                    null -> if (line) add("print(f\"${said}r² = {r2:.6g}\")")
                    is TestOutcome.T -> if (line) add("notes.append(rf\"{group}: R² = {r2:.3f} with a difference between the two groups in intercept, P = {test.pvalue:.4g}\")")
                        else add("notes.append(rf\"{group}: P = {test.pvalue:.4g} for the difference between the two groups\")")
                    is TestOutcome.Pearson -> pearson(x)
                    is TestOutcome.Spearman -> spearman(x)
                    else -> {}
                }
            }
        }

        private fun Code.pearson(t: TestOutcome.Pearson) {
            statistics()
            // One code block serves every series, so a single missing interval drops the interval
            // for all of them.
            val hasCi = t.series.none { it.result.ciLow == null }
            val perfect = t.series.any { it.result.t == null }
            add("test = stats.pearsonr($d[\"x\"], $d[\"y\"])\nr, df = test.statistic, len($d) - 2")
            if (hasCi) add("ci = test.confidence_interval($level)")
            if (perfect) add("# All the points are on one line: t is infinite and there is no P value to give.")
            // The guard avoids dividing by zero when |r| = 1. `np.inf * r` keeps the sign of r.
            add(if (perfect) "t = r * np.sqrt(df / (1 - r**2)) if abs(r) < 1 else np.inf * r"
                else "t = r * np.sqrt(df / (1 - r**2))")
            add("print(f\"${said}Pearson's r = {r:.6g}" +
                (if (hasCi) " ($percent CI {ci.low:.6g} to {ci.high:.6g})" else "") +
                ", t({df}) = {t:.6g}, P = {test.pvalue:.6g}\")")
            // With a perfect fit the note gets no P value.
            note("\$r\$", "r", "test.pvalue".takeUnless { perfect })
        }

        private fun Code.spearman(t: TestOutcome.Spearman) {
            statistics()
            add("rho, p = stats.spearmanr($d[\"x\"], $d[\"y\"])")
            // One series needing another method makes all series use `p_spearman`, since the code
            // is shared.
            if (t.series.any { it.result.method != "t_approx" }) {
                need("p_spearman")
                add("p = p_spearman($d[\"x\"].to_numpy(), $d[\"y\"].to_numpy(), p)")
            }
            add("print(f\"${said}Spearman's rho = {rho:.6g}, P = {p:.6g}\")")
            note("\u03c1", "rho", "p")
        }

        private fun mark(p: String): String =
            if (test.show == TestMark.Stars) {
                need("stars"); "stars($p)"
            } else {
                need("p_label"); "p_label($p)"
            }


    /** Adds a note with the value and, where the test is shown, the mark for its P value. */
    private fun Code.note(symbol: String, value: String, p: String?) {
      // Hidden notes also skip loading r_label.
      if (!recipe.style.showNotes) return
      need("r_label")
      // With several groups the note is built inside the loop, so it names its group through i.
      val name = if (several) "{" + flat + "[i]}: " else ""
      add(
          "notes.append(f" +
              "\"" +
              name +
              symbol +
              " = {r_label(" +
              value +
              ")}" +
              (if (test.show == TestMark.None || p == null) "" else ", {" + mark(p) + "}") +
              "\")",
      )
    }

    private fun byX() {
      val center = Say.center(recipe.summary.center)
      out.add("# ${if (several) "Of each group, at" else "At"} each ${if (isDose) "dose" else "x"}")
      out.add("at_x = []")
      val b = Code(py)
      val from = if (several) "data[data[\"group\"] == group]" else "data"
      b.add("for x, y in $from.groupby(\"x\")[\"y\"]:")
      // Cells with fewer than two values get NaN ends for the quartile and range spreads rather
      // than a zero-width interval.
      val ofOne = if (computed.cells.any { it.n < 2 }) " if len(y) > 1 else (np.nan, np.nan)" else ""
      val ends =
          when (error) {
            Spread.Sd -> "center - y.std(), center + y.std()"
            Spread.Sem -> "center - y.sem(), center + y.sem()"
            Spread.Ci95 -> {
              // The margin line below calls stats.t.
              statistics()
              "center - margin, center + margin"
            }

            Spread.Iqr -> "(y.quantile(0.25), y.quantile(0.75))$ofOne"
            Spread.Range -> "(y.min(), y.max())$ofOne"
            Spread.None -> "np.nan, np.nan"
          }
      b.add("    center = y.$center()")
      // Degrees of freedom are n - 1 but never below 1, so a cell with one value does not ask for
      // a t quantile at zero degrees of freedom. For example, n = 4 uses t.ppf(0.975, 3), about
      // 3.18.
      if (error == Spread.Ci95) b.add("    margin = stats.t.ppf(0.975, max(len(y) - 1, 1)) * y.sem()")
      b.add("    low, high = $ends")
      b.add("    at_x.append((${if (several) "group, " else ""}x, len(y), center, low, high))")
      b.add(
          "    print(f" +
              "\"" +
              (if (several) "{label}, " else "") +
              "x = {x:.6g}: n = {len(y)}, $center " +
              "{center:.6g}${if (error == Spread.None) "" else " ({low:.6g} to {high:.6g})"}\")",
      )
      // With several groups the per-x block runs once per group, inside that loop.
      if (several) {
        out.add("for group, label in zip(groups, labels):")
        out.indented(b, "    ")
      } else out.indented(b, "")
      out.add(
          "at_x = pd.DataFrame(at_x, columns=[" +
              (if (several) "\"group\", " else "") +
              "\"x\", \"n\", \"center\", \"low\", \"high\"])",
      )
    }

    private fun doseNumbers() {
      val fits = computed.fits.filterIsInstance<FitOutcome.FourPl>()
      if (fits.isEmpty()) return
      statistics()
      imports.add("from scipy.optimize import curve_fit")
      // The held values are read from the first fit and used for every series.
      val fixed = fits[0].result.fixed
      val held: LinkedHashMap<String, Double?> =
          linkedMapOf("hill" to fixed.hillSlope, "top" to fixed.top, "bottom" to fixed.bottom)
      // The order is log half-maximal dose, then any of hill, top and bottom not held. Starting
      // values and the index of "hill" in fits follow this order.
      val free = listOf("log_$half") + held.filter { it.value == null }.keys
      val heldNonNull = held.filter { it.value != null }
      val heldText = heldNonNull.entries.joinToString("") { heldEntry(it) }
      out.blank()
          .add(
              """
                def curve(log_dose, ${free.joinToString(", ")}$heldText):
                    ${'"'}${'"'}${'"'}The four-parameter logistic curve, with Prism's names: a negative Hill slope is a curve that falls.${'"'}${'"'}${'"'}
                    return bottom + (top - bottom) / (1 + 10 ** ((log_$half - log_dose) * hill))
                """,
          )
      // Two blank lines after the function, as Python style asks.
      out.add("").add("")
      val comparison =
          heldNonNull.entries.joinToString(" and ") { comparisonEntry(it) }
      out.comment(
          "By least squares${if (comparison.isEmpty()) "" else ", with $comparison"}. Where the search starts does not change where it ends.",
      )
      val bySeries =
          if (several) story.groups.map { g -> fits.firstOrNull { it.series == g.name } }
          else listOf(fits[0])
      val names = "(${free.joinToString(", ")})"
      if (several)
          out.add(
              "starts = [${bySeries.joinToString(", ") { startEntry(free, it!!) }}]   # $names",
          )
      else
          out.add(
              "start = ${doseStart(free, fits[0])}".padEnd(58) +
                  "  # $names",
          )
      out.add("fits = {}")
      eachSeries { seriesBlock(bySeries, fits, held, free, this) }
    }

    /**
     * Writes the profile-likelihood confidence interval of the half-maximal dose, holding fixed
     * whatever the fit held fixed.
     */
    private fun Code.profile(
        fits: List<FitOutcome.FourPl>,
        held: Map<String, Double?>,
        free: List<String>,
    ) {
      val hill = held["hill"]
      val top = held["top"]
      val bottom = held["bottom"]
      comment(
          "Its ${Say.percent(test.confidence)} confidence interval, by profile likelihood: " +
              "hold the $halfName at a value, let the others fit as well as they can, and take " +
              "the values for which an F test finds the fit no worse. scipy has no function for it.",
      )
      // With s the curve scaled to run from 0 to 1, the full curve is bottom * (1 - s) + top * s.
      // That is linear in top and bottom, so whichever of them the fit left free enter as columns
      // s and 1 - s, and held ones are taken off y. A bottom of zero drops out.
      val residual =
          if (bottom != null && top != null) {
            "rest = y - ${if (bottom == 0.0) "" else profileNumber(bottom) + " * (1 - s) - "}" +
                "${profileNumber(top)} * s"
          } else if (bottom != null) {
            profileRest(
                "s[:, None]",
                if (bottom == 0.0) "y" else "(y - ${profileNumber(bottom)} * (1 - s))",
            )
          } else if (top != null) {
            profileRest("(1 - s)[:, None]", "(y - ${profileNumber(top)} * s)")
          } else profileRest("np.column_stack([s, 1 - s])", "y")
      add("def sum_of_squares(log_$half):")
      val inner = Code(py)
      inner.add("def with_hill(hill):")
      inner.add("    s = curve(log_dose, log_$half, hill=hill, top=1, bottom=0)")
      inner.indented(residual, "    ")
      inner.add("    return (rest**2).sum()")
      if (hill != null) inner.add("return with_hill(${profileNumber(hill)})")
      else {
        imports.add("from scipy.optimize import minimize_scalar")
        // The Hill slope is searched as the fitted slope times exp(a), with a from -3 to 3. That
        // keeps its sign and stays within about 1/20 to 20 times the fitted value.
        inner.add(
            "return minimize_scalar(lambda a: with_hill(fits[$i][${free.indexOf("hill")}] * np.exp(a)), bounds=(-3, 3), method=\"bounded\", options={\"xatol\": 1e-9}).fun",
        )
      }
      indented(inner, "    ")
      add("")
      // worse is zero where the sum of squares exceeds the best fit's by the F quantile over df,
      // so its roots are the interval ends. df is points less free parameters: for example, 12
      // points with 4 free gives 8.
      add(
          """
                least = ((y - curve(log_dose, *fits[$i])) ** 2).sum()
                df = len(y) - ${free.size}
                def worse(log_$half):
                    return sum_of_squares(log_$half) / least - 1 - stats.f.ppf($level, 1, df) / df
                """
              .trimIndent().replace("\ndef worse", "\n\ndef worse"),
      )
      add("")
      val intervals = fits.map { it.result.eInterval }
      add(profileEnd(intervals, fits, true))
      add(profileEnd(intervals, fits, false))
    }

    private fun survivalNumbers() {
      need("kaplan_meier")
      need("time_at_half")
      out.add("curves = []")
      val b = Code(py)
      b.add("curve = kaplan_meier($d[\"time\"].to_numpy(), $d[\"event\"].to_numpy(), $level)")
      b.add("curves.append(curve)")
      b.add(
          "median, low_end, high_end = (time_at_half(curve[\"time\"], curve[name]) for name in (\"survival\", \"low\", \"high\"))",
      )
      b.add(
          "print(f" +
              "\"${said}n = {len($d)}, events = {$d['event'].sum()}, median survival {median:.6g} ($percent CI {low_end:.6g} to {high_end:.6g})\")",
      )
      eachSeries { survivalBlock(b, this) }
      // The log-rank lines are written only when that test was computed.
      if (computed.test !is TestOutcome.LogRank) return
      imports.add("from statsmodels.duration.survfunc import survdiff")
      out.blank()
          .add(
              """
                    chi2, p = survdiff(data["time"], data["event"], data["group"])
                    print(f"Log-rank test: chi-squared({len(groups) - 1}) = {chi2:.6g}, P = {p:.6g}")
                    """,
          )
    }

    /** Draws the figure and, on a page of panels, its letter. */
    private fun draw() {
      when (val data = story.data) {
        is FigureData.Columns ->
            if (recipe.kind == FigureKind.BoxViolin) boxes() else columns()

        is FigureData.TwoFactors -> columns()
        is FigureData.Paired -> paired()
        is FigureData.Curves ->
            if (isDose) doses()
            else if (recipe.style.view == XyView.TimeCourse) timeCourse()
            else scatter()

        is FigureData.Survival -> survival()
      }
      brackets()
      overallNote()
      if (page.isPanels)
          // A null or blank letter draws nothing.
          story.letter
              ?.takeIf { it.isNotBlank() }
              ?.let { letter ->
                val x = round3((index % page.columns * page.cellWidthIn + 0.02) / page.widthIn)
                // Rows are counted from the top. Row 1 of 2 on a 6 in page gives 1 - (3 + 0.02) /
                // 6 = 0.497.
                val y =
                    round3(
                        1 -
                            (index / page.columns * page.heightIn / page.rows + 0.02) / page.heightIn,
                    )
                out.add(
                    "fig.text(" +
                        py.number(x) +
                        ", " +
                        py.number(y) +
                        ", " +
                        py.label(story.letter) +
                        ", " +
                        "va=\"top\", fontsize=" +
                        py.number(page.style.panelLetters.sizePt) +
                        (if (page.style.panelLetters.bold) ", fontweight=\"bold\"" else "") +
                        ")",
                )
              }
    }

        private fun frame(slots: Int?) {
            val column = index % page.columns
            val row = index / page.columns
            // The plot's own rectangle, and the room for its labels around it.
            val left = (column * page.cellWidthIn + story.margins.left) / page.widthIn
            // Rows count down from the top of the page, so row 0 sits in the top band. With an 8
            // in page, 2 rows and a 0.5 in bottom margin, row 0 gives (8 - 4 + 0.5) / 8 = 0.5625.
            val bottom = (page.heightIn - (row + 1) * page.heightIn / page.rows + story.margins.bottom) / page.heightIn
            val width = plotWidthIn / page.widthIn
            val height = plotHeightIn / page.heightIn
            out.add(
                "ax = fig.add_axes((${listOf(left, bottom, width, height).joinToString(", ") {
                    py.number(round3(it))
                }}))".padEnd(58) + "  # left, bottom, width and height, in shares of the page"
            )

            val xAxis = story.x

            if (xAxis != null && xAxis.isLog) out.add("ax.set_xscale(\"log\")")
            if (story.y.isLog) out.add("ax.set_yscale(\"log\")")

            // The limits are the ranges themselves. No padding.
            val leftLimit = when {
                // Without an x axis the slots sit at 0 to slots - 1, so limits half a slot beyond
                // each end centre them. A null slots then fails at the right limit.
                xAxis == null -> "-0.5"
                // The room for zero runs from zero_at / 1.5 to zero_at * 1.5, ahead of the x
                // range.
                story.hasZeroPlace -> "zero_at / 1.5"
                else -> py.number(xAxis.min)
            }
            val rightLimit = if (xAxis == null) py.number(slots!! - 0.5) else py.number(xAxis.max)

            out.add("ax.set_xlim($leftLimit, $rightLimit)")
            out.add("ax.set_ylim(${py.number(story.y.min)}, ${py.number(story.y.max)})")

            axis("y", story.y)
            if (xAxis != null) axis("x", xAxis)

            // The room for zero gets its own mark: its position and a broken axis.
            if (story.hasZeroPlace) {
                out.add("ax.spines[\"bottom\"].set_visible(False)")
                out.add(
                    "for ends in (zero_at / 1.5, zero_at * 1.5), (${py.number(xAxis!!.min)}, ${
                        py.number(xAxis.max)
                    }):\n    ax.hlines(${py.number(story.y.min)}, *ends, color=\"black\", lw=$lineWidth, clip_on=False)"
                )
                out.add(
                    "ax.text(np.sqrt(zero_at * 1.5 * ${
                        py.number(xAxis.min)
                    }), ${py.number(story.y.min)}, \"//\", ha=\"center\", va=\"center\")"
                )
            }

            // The axis that crosses the data gets drawn across it.
            if (!story.y.isLog && story.y.min < 0 && story.y.max > 0) {
                out.add("ax.axhline(0, color=\"black\", lw=$lineWidth)")
            }

            // Axis titles, where they have any visible text.
            val value = story.y.title
            if (value != null && Syntax.plain(value).isNotEmpty()) out.add("ax.set_ylabel(${py.label(value)})")

            val label = xAxis?.title ?: if (xAxis == null) Titles.x(recipe) else null
            if (label != null && Syntax.plain(label).isNotEmpty()) out.add("ax.set_xlabel(${py.label(label)})")
        }

        private fun ticks(axis: ScriptAxis): String {
            val values = axis.ticks.map { it.value }
            // Whole numbers in even steps get written as a range. Everything else
            // gets listed out.
            val whole = values.all { it == floor(it) && abs(it) < 1e9 }
            // One value has no differences, so it never counts as even.
            val even = values.zipWithNext().map { (a, b) -> b - a }.distinct().size == 1
            // A range is written only for more than three whole, evenly spaced values on a linear
            // axis. Its stop is exclusive, so last + 1 keeps the last tick. For 0, 5, 10, 15 this
            // gives range(0, 16, 5). A step of 1 is left out.
            return if (whole && even && values.size > 3 && !axis.isLog) {
                val step = if (values[1] - values[0] == 1.0) "" else ", ${py.number(values[1] - values[0])}"
                "range(${py.number(values.first())}, ${py.number(values.last() + 1)}$step)"
            } else {
                py.numbers(values)
            }
        }

        /**
         * The tick marks on one axis: where each one stands, and the label that goes beside it.
         * A plain, linear axis gets its positions only.
         */
        private fun axis(name: String, axis: ScriptAxis) {
            // The part of a label after '^' is written as a superscript in math text.
            val words = axis.ticks.map { tick ->
                val markup = tick.label
                // For "10^3" this writes "10$^{3}$".
                if (markup != null) {
                    "${markup.substringBefore('^')}$^{${markup.substringAfter('^')}}$"
                } else {
                    tick.text
                }
            }

            // On a broken x axis, zero gets its own tick at zero_at.
            if (name == "x" && story.hasZeroPlace) {
                // The zero tick and its "0" text both go first, so positions and labels stay the
                // same length.
                out.add(
                    "ax.set_xticks(${py.vector(listOf("zero_at") + axis.ticks.map { py.number(it.value) })}, ${
                        py.texts(listOf("0") + words)
                    })"
                )
            } else if (!axis.isPlain || axis.isLog) {
                // Labels are written only for non-plain or log axes. A plain linear axis keeps the
                // default number labels.
                out.add("ax.set_${name}ticks(${ticks(axis)}, ${py.texts(words)})")
            } else {
                out.add("ax.set_${name}ticks(${ticks(axis)})")
            }

            // Minor ticks where given; a log axis without them gets none.
            if (axis.minor.isNotEmpty()) out.add("ax.set_${name}ticks(${py.numbers(axis.minor)}, minor=True)")
            else if (axis.isLog) out.add("ax.set_${name}ticks([], minor=True)")

            // A log axis with given minor ticks shows no labels on them.
            if (axis.minor.isNotEmpty() && axis.isLog) out.add("ax.${name}axis.set_minor_formatter(\"\")")
        }

        /**
         * Whether any of the names needs its markup drawn, rather than being written as plain text.
         */
        private fun needsDrawing(items: List<Category>) =
            items.any {
                py.label(it.markup) != py.text(Syntax.plain(it.markup))
            }

        /**
         * One of the four marker shapes for the item at [index] among [count] items.
         */
        private fun symbol(index: String, count: Int): String {
            // The index is a Python expression. It is wrapped in brackets unless it is one
            // character, so % applies to all of it.
            val position = if (index.length == 1) index else "($index)"
            return when {
                count <= 4 -> "symbols[$index]"
                // Past the palette, adding position // paletteSize shifts the shape on each round
                // of colours. With a palette of 8, item 1 gets shape 1 and item 9 gets (9 + 1) % 4
                // = 2.
                count <= story.paletteSize -> "symbols[$position % 4]"
                else -> "symbols[($position + $position // ${story.paletteSize}) % 4]"
            }
        }

        /**
         * The shapes a figure can draw its points with, and the size each of them has to be.
         */
        private fun symbols() {
            fun size(share: Double) = py.number(round2(story.markerPt * share))

            // The scales make the shapes look alike in size. With markerPt 6 the square is 5.4 pt
            // and the diamond 4.8 pt.
            out.add(
                "symbols = [(\"o\", ${size(1.0)}), (\"s\", ${size(0.9)}), (\"^\", ${size(1.1)}), (\"D\", ${size(0.8)})]"
                    .padEnd(58) + "  # and their sizes, in points"
            )
        }

        /**
         * A marker's face and its edge, in the keywords that write them.
         */
        private fun face(color: String): String {
            val edge = page.style.markerEdgePt
            return if (edge != null) {
                // The edge helper is pulled in only when an edge width is set. Otherwise a white
                // halo outlines the marker.
                need("edge")
                "mfc=$color, mec=edge($color), mew=${py.number(round2(edge))}"
            } else {
                "mfc=$color, mec=\"white\", mew=${py.number(round2(page.style.markerHaloPt))}"
            }
        }

        /**
         * A call to the spread helper, which sets a group's points apart around their place.
         */
        private fun spread(y: String): String {
            need("spread")
            // In a two-way figure the spread is held within each group's share of the slot. With 2
            // groups that is 0.8 / 2 * 0.48 = 0.192.
            val room = if (isTwoWay) {
                ", ${py.number(round3(0.8 / story.groups.size * 0.48))}"
            } else ""

            // This is the marker's width in inches, at 72 points to the inch. markerPt 6 gives
            // 0.088.
            return "spread(ax, $y, ${py.number(round3(story.markerPt * 1.06 / 72))}$room)"
        }

        /**
         * The colour each subject's marks are drawn in, in the order of the figure's own
         * palette.
         */
        private fun subjectLooks(count: Int) {
            val spots = min(count, story.paletteSize)
            out.add(
                "subject_colors = ${py.texts(List(spots) {
                    story.colorOf(it).hex
                })}"
            )
            if (story.data is FigureData.Paired) out.add(
                "subject_lines = ${py.texts(List(spots) {
                    story.colorOf(it).onWhite().hex
                })}"
            )
        }

        private fun columns() {
            val groups = story.groups.size
            val slots = if (isTwoWay) story.conditions.size else groups
            val slotIn = plotWidthIn / slots

            // Each column's share of a slot: all of it alone, or 0.8 split among the groups.
            val fill = if (isTwoWay) 0.8 / groups else 1.0
            // This is half a column's width in slot units. With textPt 8 and slotIn 0.5 the cap is
            // 2.6 * 8 / 72 / 0.5 = 0.578, so a lone column keeps 0.32.
            val half = round2(
                min(fill * (if (isTwoWay) 0.42 else 0.32), 2.6 * page.style.textPt / 72 / slotIn)
            ) // at most 2.6 text heights across

            // The frame, then everything drawn into it.
            frame(slots)
            out.blank()

            if (isTwoWay) {
                out.add("# Where each cell stands")
                // The conditions are the outer loop and the groups the inner one, matching the
                // order of values. With 3 groups the offsets are -1, 0 and 1 times 0.267.
                out.add(
                    "at = np.array([c + (g - ${py.number((groups - 1) / 2.0)}) * ${
                        py.number(round3(fill))
                    } for c in range(len(conditions)) for g in range(len(groups))])"
                )
            } else {
                out.add("at = np.arange(len(groups))")
            }

            // Bars, standing on zero or on the nearest end of the range.
            val drawBar = recipe.style.bar
            if (drawBar) {
                imports += TO_RGBA
                // A log axis has no zero, so bars stand on its minimum. A linear axis clamps zero
                // into the range: 2 to 10 gives 2, and -5 to -1 gives -1.
                val base = if (story.y.isLog) {
                    story.y.min
                } else {
                    max(story.y.min, min(0.0, story.y.max))
                }
                // Bar heights are measured from the bottom, so they are the centre less the base.
                val height = if (base == 0.0) "center" else "center - ${py.number(base)}"
                // Each colour is a (colour, alpha) pair. In a two-way figure they repeat once per
                // condition to match at.
                val colors = if (isTwoWay) {
                    "[to_rgba(color, 0.45) for color in colors * len(conditions)]"
                } else {
                    "[to_rgba(color, 0.45) for color in colors]"
                }

                out.add(
                    "ax.bar(at, $height, ${py.number(2 * half)}${
                        if (base == 0.0) "" else ", bottom=${py.number(base)}"
                    }, color=$colors, edgecolor=\"black\", lw=$lineWidth)"
                )
            }
            val dotsWithSubjects = bySubject && recipe.style.showPoints

            // Then the points, by subject where the figure has subjects.
            if (recipe.style.showPoints) {
                if (isTwoWay || dotsWithSubjects) symbols()

                if (dotsWithSubjects) subjects()
                else if (isTwoWay) {
                    out.add("for k, v in enumerate(values):")
                    out.add(
                        "    color, (marker, size) = colors[k % len(colors)], ${
                            symbol("k % len(colors)", groups)
                        }"
                    )
                    out.add(
                        "    ax.plot(at[k] + ${spread("v")}, v, marker, ms=size, ${
                            face("color")
                        }$clip, zorder=3)"
                    )
                } else {
                    out.add("for k, v in enumerate(values):")
                    out.add(
                        "    ax.plot(at[k] + ${spread("v")}, v, \"o\", ms=${
                            marker
                        }, ${face("colors[k]")}$clip, zorder=3)"
                    )
                }
            }

            // Centre lines where there are no bars, then the error bars.
            val singles = computed.cells.any { it.n < 2 } && !drawBar && recipe.style.showPoints

            if (!drawBar) {
                val w = py.number(round3(half * 0.6))

                // A cell with one value is its own centre, so only cells with n > 1 get a centre
                // line.
                if (singles) out.add(
                    "several = n > 1".padEnd(58) +
                        "  # one value is its own centre\nax.hlines(center[several], at[several] - $w, at[several] + $w, color=\"black\", lw=${
                            curveWidth
                        }, zorder=4)"
                ) else out.add(
                    "ax.hlines(center, at - $w, at + $w, color=\"black\", lw=${
                        curveWidth
                    }, zorder=4)"
                )
            }
            if (error != Spread.None) errorBar(
                "at", "low", "high", py.number(round3(half * 0.3))
            )

            if (isTwoWay) {
                out.add("ax.set_xticks(range(len(conditions)), ${names(story.conditions, "condition_labels")})")
                key(if (drawBar) "fill" else "points")
            } else {
                out.add("ax.set_xticks(at, $drawn)")

                if (dotsWithSubjects) subjectKey()
            }
        }

        /** The names written out from their markup where they need drawing, or else the given variable. */
        private fun names(items: List<Category>, variable: String) = when {
            needsDrawing(items) -> py.vector(items.map { py.label(it.markup) })
            else -> variable
        }

        /** Adds an error bar call, pulling in its helper. */
        private fun errorBar(x: String, low: String, high: String, cap: String, color: String? = null) {
            need("error_bar")
            out.add(errorBarCall(x, low, high, cap, color ?: "\"black\""))
        }


    private fun errorBarCall(
      x: String,
      low: String,
      high: String,
      cap: String,
      color: String,
    ) =
      "error_bar(ax, $x, $low, $high, $cap, color=$color, lw=$lineWidth$errorClip)"

    private fun subjects() {
      // Each subject keeps its colour and symbol in every column.
      val names = (story.data as FigureData.Columns).groups.flatMap { it.subjects ?: emptyList() }.distinct()
      subjectLooks(names.size)
      // dict.fromkeys keeps first-seen order, as distinct() does above. This keeps subject indices
      // in step with the symbol count.
      out.add("subjects = list(dict.fromkeys(name for names in who for name in names))")
      out.add("for k, v in enumerate(values):")
      out.add("    for x, y, name in zip(at[k] + ${spread("v")}, v, who[k]):")
      out.add("        s = subjects.index(name)")
      out.add("        color, (marker, size) = subject_colors[s % len(subject_colors)], ${symbol("s", names.size)}")
      out.add("        ax.plot(x, y, marker, ms=size, ${face("color")}$clip, zorder=3)")
    }

    private fun subjectKey() {
      // One legend entry per subject.
      out.add("handles = [plt.Line2D([], [], ls=\"\", marker=${symbol("s", subjectCount)}[0], ms=${symbol("s", subjectCount)}[1],\n                      ${face("subject_colors[s % len(subject_colors)]")})\n           for s in range(len(subjects))]")
      legend("subjects", story.drawnSubjects.any { it.contains('$') })
    }

    private fun boxes() {
      val shape = recipe.style.shape
      imports += TO_RGBA
      val slotIn = plotWidthIn / story.groups.size
      // Box half-width in x data units, where columns stand one unit apart. The text height in
      // inches is set against one column's share of the plot width. With a 10 pt text, a 4 in plot
      // and 4 columns, the slot is 1 in and 2.6 * 10 / 72 = 0.36, capped at 0.32.
      val halfWidth = round2(minOf(0.32, 2.6 * page.style.textPt / 72 / slotIn))
      // Over a violin the box is drawn narrower.
      val violinHalf = if (shape == BoxShape.BoxViolin)
        // With the same figures, min(0.32 * 0.3, 0.8 * 10 / 72) gives 0.096, which rounds to 0.1.
        round2(minOf(halfWidth * 0.3, 0.8 * page.style.textPt / 72 / slotIn)) else halfWidth
      frame(story.groups.size)
      out.blank()
      out.add("at = np.arange(len(groups))")
      val points = bySubject && recipe.style.showPoints
      val joined = shape != BoxShape.Violin
      // Whether some column has too few distinct values to draw a violin.
      val guard = "len(v) > 2 and len(set(v)) > 1"
      // This must match guard above. The Python check is written only when some column would fail
      // it.
      val some = (story.data as FigureData.Columns).groups.any { col ->
        col.values.size < 3 || col.values.map { it.value }.distinct().size < 2
      }
      val plots = Code(py)
      if (shape != BoxShape.Box) {
        need("violin")
        val wide = py.number(round2(minOf(0.42, 4.2 * page.style.textPt / 72 / slotIn)))
        // On a log axis the density is estimated on the log10 values.
        val view = if (story.y.isLog) {
          "y, width = violin(np.log10(v), $wide)\ny = 10**y"
        } else {
          "y, width = violin(v, $wide)"
        }
        val drawn = "$view\nax.fill_betweenx(y, k - width, k + width, fc=to_rgba(colors[k], 0.35), ec=edge(colors[k]), lw=$lineWidth)"
        need("edge")
        if (some) {
          // padEnd lines up the trailing comment. The violin code goes inside the if block.
          plots.add("has_shape = $guard".padEnd(54) + "  # fewer values have none\nif has_shape:"); plots.indented(drawn, "    ")
        } else {
          plots.add(drawn)
        }
      }
      if (joined) {
        if (recipe.style.whiskers == Whiskers.Tukey) {
          // Tukey fences sit 1.5 IQR beyond the box. With q1 = 2 and q3 = 4 they fall at -1 and 7.
          plots.add("inside = v[(v >= q1 - 1.5 * (q3 - q1)) & (v <= q3 + 1.5 * (q3 - q1))]")
          // Taking the min with q1 and the max with q3 keeps a whisker from ending inside the box.
          plots.add("low, high = min(inside.min(), q1), max(inside.max(), q3)   # the farthest values within 1.5 interquartile ranges of the box")
        } else {
          plots.add("low, high = v.min(), v.max()")
        }
        val boxFace = if (shape == BoxShape.BoxViolin) "\"white\"" else "to_rgba(colors[k], 0.35)"
        val capHalf = py.number(round3(violinHalf * 0.5))
        val halfBox = py.number(violinHalf)
        plots.add("ax.bar(k, q3 - q1, ${py.number(2 * violinHalf)}, bottom=q1, color=$boxFace, edgecolor=\"black\", lw=$lineWidth, zorder=2)")
        plots.add("ax.vlines([k, k], [low, q3], [q1, high], color=\"black\", lw=$lineWidth$clip, zorder=4)")
        plots.add("ax.hlines([low, high], k - $capHalf, k + $capHalf, color=\"black\", lw=$lineWidth$clip, zorder=4)")
        plots.add("ax.hlines(median, k - $halfBox, k + $halfBox, color=\"black\", lw=$curveWidth, zorder=4)")
      } else {
        // The quartile lines span the violin's width at their height.
        val thirds = "across = np.interp([q1, median, q3], y, width)\n" +
          "ax.hlines([q1, q3], k - across[[0, 2]], k + across[[0, 2]], color=\"black\", lw=$lineWidth, ls=\"--\", zorder=4)\n" +
          "ax.hlines(median, k - across[1], k + across[1], color=\"black\", lw=$curveWidth, zorder=4)"
        if (some) {
          // The quartile lines read y and width from the violin, so they stay inside the same if
          // has_shape block.
          plots.indented(thirds, "    ")
        } else {
          plots.add(thirds)
        }
      }
      // With per-subject points, subjects() draws every value after the loop, so no per-column
      // points are drawn here.
      if (!points) {
        val tile = "\"o\", ms=$marker, ${face("colors[k]")}$clip, zorder=3"
        if (recipe.style.showPoints) {
          plots.add("ax.plot(k + ${spread("v")}, v, $tile)")
        } else if (joined) {
          // Only the values beyond the whiskers.
          plots.add("beyond = v[(v < low) | (v > high)]\nax.plot(np.full(len(beyond), k), beyond, $tile)")
        } else if (some) {
          // A column without a violin shows its values.
          plots.add("else:\n    ax.plot(k + ${spread("v")}, v, $tile)")
        }
      }
      // values and quartiles are zipped, so they must list the columns in the same order.
      out.add("for k, (v, (q1, median, q3)) in enumerate(zip(values, quartiles)):")
      out.indented(plots, "    ")
      if (points) {
        symbols()
        subjects()
      }
      out.add("ax.set_xticks(at, $drawn)")
      if (points) subjectKey()
    }

    private fun paired() {
      val pairs = story.data as FigureData.Paired
      val slotIn = plotWidthIn / story.groups.size
      // How far the centres stand beside the points.
      val across = round3(minOf(0.26, 2 * page.style.textPt / 72 / slotIn))
      val halfLine = round3(minOf(across * 0.8, 1.4 * page.style.textPt / 72 / slotIn))
      frame(story.groups.size)
      out.blank()
      out.add("at = np.arange(len(groups))")

      if (bySubject) {
        // One line and one symbol per subject.
        symbols()
        subjectLooks(pairs.subjects.size)
        out.add("for s, y in enumerate(pairs.to_numpy()):")
        out.add("    color, line, (marker, size) = subject_colors[s % len(subject_colors)], subject_lines[s % len(subject_lines)], ${symbol("s", pairs.subjects.size)}")
        out.add("    ax.plot(at, y, color=line, lw=$lineWidth)")
        if (recipe.style.showPoints) out.add("    ax.plot(at, y, marker, ms=size, ${face("color")}$clip, zorder=3)")
      } else {
        out.add("ax.plot(at, pairs.to_numpy().T, color=\"0.55\", lw=$lineWidth)")
        if (recipe.style.showPoints) out.add("for k, group in enumerate(groups):\n    ax.plot(np.full(len(pairs), k), pairs[group], \"o\", ms=$marker, ${face("colors[k]")}$clip, zorder=3)")
      }

      out.add("# The centres stand beside the points: left of the first condition, right of the others")
      // The first condition's centre goes to the left and every other one to the right. With
      // across 0.26 and three columns, beside is [-0.26, 1.26, 2.26].
      out.add("beside = at + np.where(at == 0, -${py.number(across)}, ${py.number(across)})")
      val halfBar = py.number(round3(halfLine * 0.6))
      // Conditions with a single value get no centre line.
      if (computed.cells.any { it.n < 2 }) {
        // The n > 1 mask drops conditions with a single value. It needs center and n as arrays of
        // the same length.
        out.add("ax.hlines(center[n > 1], beside[n > 1] - $halfBar, beside[n > 1] + $halfBar, color=\"black\", lw=$curveWidth, zorder=4)")
      } else {
        out.add("ax.hlines(center, beside - $halfBar, beside + $halfBar, color=\"black\", lw=$curveWidth, zorder=4)")
      }
      if (error != Spread.None) errorBar("beside", "low", "high", py.number(round3(halfLine * 0.3)))
      out.add("ax.set_xticks(at, $drawn)")
      if (bySubject) subjectKey()
    }

    private fun brackets() {
      if (story.brackets.isEmpty()) return
      need("bracket")
      out.blank()
      val x = { at: Int -> "at[$at]" }
      // The name the p-value goes by in the script for each test.
      val single = when (computed.test) {
        is TestOutcome.T -> "test.pvalue"
        is TestOutcome.MannWhitney, is TestOutcome.SignedRank -> "p"
        else -> "p[0]"
      }
      // One bracket stands at height 1 and uses the single p-value. With several brackets, p is
      // zipped with joins, so it must hold one value per bracket in the same order.
      if (story.brackets.size == 1) {
        val b = story.brackets[0]
        out.add("bracket(ax, ${x(b.from)}, ${x(b.to)}, 1, ${mark(single)}, $lineWidth)")
        return
      }
      out.add("# Which columns each comparison joins, and how high its bracket stands")
      out.add("joins = ${py.vector(story.brackets.map { "(${it.from}, ${it.to}, ${it.level})" })}")
      out.add("for (left, right, height), value in zip(joins, p):\n    bracket(ax, at[left], at[right], height, ${mark("value")}, $lineWidth)")
    }

    private fun legend(names: String, labels: Boolean = false) {
      val offAxis = story.isKeyBeside
      val where = if (offAxis) "loc=\"upper left\", bbox_to_anchor=(1.01, 1)"
        else "loc=\"lower left\", bbox_to_anchor=(0, 1.02), ncols=len(handles), columnspacing=1"
      // Labels with a dollar sign would otherwise be read as mathtext.
      out.add((if (labels) "legend = " else "") + "ax.legend(handles, $names, $where, handlelength=" +
          (if (offAxis && !hasLines) "0.8" else "1.6") + ")")
      if (labels)
        out.add(
          "for text in legend.get_texts():\n    text.set_parse_math(False)".padEnd(80) +
            "  # a dollar sign is only a dollar sign here",
        )
    }

    private var hasLines = false

    private fun key(what: String) {
      if (story.groups.isEmpty()) return
      val point = "marker=${symbol("i", story.groups.size)}[0], ms=${symbol("i", story.groups.size)}[1], ${face("colors[i]")}"
      val stroke = "color=line_colors[i], lw=$curveWidth$dashes"
      // This must be set before legend() runs, because legend() reads it for the handle length.
      hasLines = what in setOf("lines", "both")
      when (what) {
        "points" -> out.add("handles = [plt.Line2D([], [], ls=\"\", $point) for i in range(len(groups))]")
        "lines" -> out.add("handles = [plt.Line2D([], [], $stroke) for i in range(len(groups))]")
        "fill" -> out.add(
          "handles = [plt.Rectangle((0, 0), 1, 1, fc=to_rgba(color, 0.45), ec=\"black\", lw=$lineWidth) for color in colors]",
        ).also { imports += TO_RGBA }
        else -> out.add("handles = [plt.Line2D([], [], $stroke,\n                      $point) for i in range(len(groups))]")
      }
      legend(flat)
    }

    private fun notes() {
      if (!recipe.style.showNotes) return
      // A position ending in "right" anchors the text at 0.98 and right-aligns it. Any other
      // position starts at 0.02.
      val (x, align) = if (story.notesAt.endsWith("right")) "0.98" to ", ha=\"right\"" else "0.02" to ""
      val (y, v) = if (story.notesAt.startsWith("top")) "0.99" to "top" else "0.02" to "bottom"
      out.add("ax.text($x, $y, \"\\n\".join(notes), transform=ax.transAxes$align, va=\"$v\")")
    }

    private fun overallNote() {
      val label = story.testWords ?: return
      // A log-rank result leaves its p-value as p. The other tests are read as test.pvalue.
      out.add("notes = [${py.label(LabelMarkup.escape(label))} + ${mark(if (computed.test is TestOutcome.LogRank) "p" else "test.pvalue")}]")
      notes()
    }

    private fun points(x: String, y: String): String = "ax.plot($x, $y, $symbolOf, ${face("colors[$i]")}$clip, zorder=3)"

    /** Half the width of an error bar's cap, in data units, scaled to the marker size. */
    private fun cap(at: String): String {
      fun two(v: Double) = py.number(round2(v))
      val x = story.x!!
      return if (x.isLog) {
        // On a log axis the cap is a fraction of x. For x from 1 to 100, a 6 pt marker and a 4 in
        // plot, 100^(6 * 0.55 / 72 / 4) - 1 gives 0.05, so the cap is "0.05 * at".
        two(Math.pow(x.max / x.min, story.markerPt * 0.55 / 72 / plotWidthIn) - 1) + " * $at"
      } else {
        // On a linear axis the same share of the plot width is taken in data units. For x spanning
        // 10, that is about 0.11.
        two(story.markerPt * 0.55 / 72 / plotWidthIn * (x.max - x.min))
      }
    }

    private fun scatter() {
      frame(null)
      out.blank()
      if (several) symbols()
      val showFit = computed.fits.isNotEmpty()
      // The rows of each series, and its fitted line from its lowest x to its highest.
      out.add("series = " + if (several) "[data[data[\"group\"] == group] for group in groups]" else "[data]")
      if (showFit) out.add("fit_x = [np.linspace(s[\"x\"].min(), s[\"x\"].max(), 100) for s in series]\n" +
        "fit_y = [fits[k].predict(pd.DataFrame({\"x\": x})).to_numpy() for k, x in enumerate(fit_x)]")
      eachSeries {
        if (recipe.style.showPoints) add(points("series[$i][\"x\"]", "series[$i][\"y\"]"))
        if (showFit) add("ax.plot(fit_x[$i], fit_y[$i], color=line_colors[$i], lw=$curveWidth$dashes, zorder=2)")
      }
      // Without points the key shows only lines. With a fit it shows lines and symbols, and
      // otherwise only symbols.
      if (several) key(if (!recipe.style.showPoints) "lines" else if (showFit) "both" else "points")
      // Notes are written only when a test result exists.
      if (computed.test != null) notes()
    }

    private fun timeCourse() {
      frame(null)
      out.blank()
      if (several) symbols()
      need("error_bar")
      // The means of each series at every x, and the ends of their error bars.
      out.add("at = np.sort(at_x[\"x\"].unique())")
      out.add("at_each = " + if (several) "[at_x[at_x[\"group\"] == group].set_index(\"x\").reindex(at) for group in groups]" else "[at_x.set_index(\"x\")]")
      out.add("means, low, high = ([s[name].to_numpy() for s in at_each] for name in (\"center\", \"low\", \"high\"))")
      eachSeries {
        add("lo, hi = low[$i], high[$i]")
        add(points("at", "means[$i]"))
        if (error != Spread.None) add(errorBarCall("at", "lo", "hi", cap("at"), "colors[$i]"))
        add("ax.plot(at, means[$i], color=line_colors[$i], lw=$curveWidth$dashes, zorder=2)")
      }
      if (several) key("both")
    }
  }

  /**
   * These values are built once for the class, not once for each script. BRACKET_IN is spliced
   * into the text of the bracket function at that time. There a bracket of height 1 stands 0.155 -
   * 0.09 = 0.065 inch above the top of the axes, and one of height 2 stands 0.22 inch, so each
   * step is 0.155 inch higher. HELPERS is a linkedMapOf, so it iterates in the order the functions
   * are written here.
   */
  private companion object {
    const val NOTE_AT = 60

    /** How far apart, in inches, brackets stand one above another. */
    const val BRACKET_IN = 0.155

    /** Sans-serif fonts with CJK glyphs. */
    val CJK_FONTS = listOf(
      "Arial Unicode MS",
      "Hiragino Sans",
      "Yu Gothic",
      "Microsoft YaHei",
      "Malgun Gothic",
      "Noto Sans CJK JP",
    )

    // The leading U+0001 is a control character that ordinary Python text does not contain. This
    // key therefore cannot equal any name in HELPERS or any line listed in IMPORTS_OF.
    const val IMPORTS = "\u0001imports"

    /** A colour with its alpha, as every matplotlib version takes it. */
    const val TO_RGBA = "from matplotlib.colors import to_rgba"

    /** The imports each helper needs. */
    val IMPORTS_OF = mapOf(
      "edge" to listOf("from matplotlib.colors import to_rgb"),
      "p_dunnett" to listOf("from scipy import stats", "from scipy.integrate import quad"),
      "q_dunnett" to listOf("from scipy import stats", "from scipy.optimize import brentq"),
      "solve_outwards" to listOf("from scipy.optimize import brentq"),
      "rank_sum_test" to listOf("from scipy import stats"),
      "signed_rank_test" to listOf("from scipy import stats"),
      "p_spearman" to listOf("import itertools", "from scipy import stats"),
      "kaplan_meier" to listOf("from scipy import stats"),
    )

    /** The Python functions the script may call, each by its name. */
    val HELPERS: Map<String, String> = linkedMapOf(
      "spread" to """
                def spread(ax, y, size, room=0.45):
                    ${"\"\"\""}Where the points of a column stand: side by side when they would cover one another, each as near to the middle as there
                    is room. `size` is a symbol's, in inches; `room` is how far from the middle the column goes.${"\"\"\""}
                    up = ax.transData.transform(np.column_stack([np.zeros(len(y)), y]))[:, 1] / ax.figure.dpi
                    x, order = np.zeros(len(y)), np.argsort(up, kind="stable")
                    for k, i in enumerate(order):
                        near = [j for j in order[:k] if up[i] - up[j] < size]
                        reach = np.sqrt(size**2 - (up[i] - up[near]) ** 2)
                        spots = np.r_[0, x[near] + reach, x[near] - reach]
                        x[i] = min((s for s in spots if np.all(abs(s - x[near]) > 0.999 * reach)), key=abs)
                    for run in np.split(order, np.flatnonzero(np.diff(up[order]) >= size) + 1):   # points that touch are one run
                        x[run] -= (x[run].min() + x[run].max()) / 2
                    x *= np.diff(ax.get_xlim())[0] / (ax.bbox.width / ax.figure.dpi)
                    return x * min(1, room / max(abs(x).max(), room))
            """,
      /** The edge of a symbol: a darker shade of its colour. */
      "edge" to """
                def edge(color):
                    ${"\"\"\""}The edge of a symbol: a darker shade of its colour.${"\"\"\""}
                    return tuple(0.6 * part for part in to_rgb(color))
            """,
      "error_bar" to """
                def error_bar(ax, x, low, high, cap, **how):
                    ax.vlines(x, low, high, zorder=4, **how)
                    for end in low, high:
                        ax.hlines(end, x - cap, x + cap, zorder=4, **how)
            """,
      "violin" to """
                def violin(y, widest):
                    ${"\"\"\""}A Gaussian kernel density with Silverman's bandwidth, from the lowest to the highest value.${"\"\"\""}
                    q1, q3 = np.percentile(y, [25, 75])
                    spread = min(y.std(ddof=1), (q3 - q1) / 1.34) or y.std(ddof=1)
                    bandwidth = 0.9 * spread * len(y) ** -0.2
                    at = np.linspace(y.min(), y.max(), 201)
                    density = np.exp(-(((at[:, None] - y) / bandwidth) ** 2) / 2).sum(axis=1)
                    return at, widest * density / density.max()
            """,
      "p_label" to """
                def p_label(p):
                    ${"\"\"\""}A P value as it stands in the figure: two digits, a power of ten below 0.0001, and never 1.${"\"\"\""}
                    if p < 2.2e-308:
                        return "${'$'}P${'$'} < 0.0001"
                    digits, power = f"{p:.1e}".split("e")
                    if int(power) == 0:
                        return "${'$'}P${'$'} > 0.99"
                    return f"${'$'}P${'$'} = {p:#.2g}" if int(power) >= -4 else f"${'$'}P${'$'} = {digits} × 10${'$'}^{{{int(power)}}}${'$'}"
            """,
      "stars" to """
                def stars(p):
                    return "****" if p < 0.0001 else "***" if p < 0.001 else "**" if p < 0.01 else "*" if p < 0.05 else "ns"
            """,
      "r_label" to """
                def r_label(r):
                    ${"\"\"\""}A correlation has two decimals, and more when it would look perfect and is not.${"\"\"\""}
                    digits = 2
                    while abs(r) < 1 and round(abs(r), digits) == 1 and digits < 15:
                        digits += 1
                    return f"{r:.{digits}f}".replace("-", "−")
            """,
      "three_digits" to """
                def three_digits(x):
                    return np.format_float_positional(x, precision=3, unique=False, fractional=False, trim="k").removesuffix(".")
            """,
      /** A comparison above the plot: a bracket from one column to another, the higher the larger `height` is. */
      "bracket" to """
                def bracket(ax, left, right, height, label, lw):
                    ${"\"\"\""}A comparison above the plot: a bracket from one column to another, the higher the larger `height` is.${"\"\"\""}
                    inch = ax.figure.dpi / ax.bbox.height
                    y = 1 + (${BRACKET_IN} * height - 0.09) * inch
                    above = dict(transform=ax.get_xaxis_transform(), clip_on=False)
                    ax.plot(np.array([left, left, right, right]) + [0.03, 0.03, -0.03, -0.03], [y - 0.03 * inch, y, y, y - 0.03 * inch], color="black", lw=lw, **above)
                    ax.text((left + right) / 2, y, label, ha="center", va="bottom", **above)
            """,
      /** Dunnett's P value: the chance that the largest of several |t|, all against the same control, reaches `t` when there is no
      difference at all. Any two of these t have the correlation share[i] * share[j], because they have the control in common;
      given the control's part z and the residual SD s they are independent, and the rest is summed over z and s.
      scipy.stats.dunnett estimates the same probability with random numbers, so its result varies from run to run. */
      "p_dunnett" to """
                def p_dunnett(t, share, df):
                    ${"\"\"\""}Dunnett's P value: the chance that the largest of several |t|, all against the same control, reaches `t` when there is no
                    difference at all. Any two of these t have the correlation share[i] * share[j], because they have the control in common;
                    given the control's part z and the residual SD s they are independent, and the rest is summed over z and s.
                    scipy.stats.dunnett estimates the same probability with random numbers, so its result varies from run to run.${"\"\"\""}
                    z = np.linspace(-8, 8, 801)
                    a = np.asarray(share)[:, None]
                    rest = np.sqrt(1 - a**2)

                    def given_sd(s):
                        outside = stats.norm.cdf((-t * s - a * z) / rest) + stats.norm.cdf((-t * s + a * z) / rest)
                        none_outside = np.log1p(-np.minimum(outside, 1 - 1e-16)).sum(axis=0)
                        return (stats.norm.pdf(z) * -np.expm1(none_outside)).sum() * (z[1] - z[0])

                    ends = np.sqrt([stats.chi2.ppf(1e-12, df) / df, stats.chi2.isf(1e-12, df) / df])
                    return quad(lambda s: given_sd(s) * 2 * df * s * stats.chi2.pdf(df * s**2, df), *ends, epsabs=0, epsrel=1e-9, limit=500)[0]
            """,
      "q_dunnett" to """
                def q_dunnett(alpha, share, df):
                    ${"\"\"\""}The |t| that has the P value `alpha`.${"\"\"\""}
                    if len(share) == 1:
                        return stats.t.isf(alpha / 2, df)
                    return brentq(lambda t: p_dunnett(t, share, df) - alpha, stats.t.isf(alpha / 2, df), stats.t.isf(alpha / 2 / len(share), df))
            """,
      "rank_sum_test" to """
                def rank_sum_test(x, y, alternative):
                    ${"\"\"\""}The Mann-Whitney test when values are tied. The exact P value comes from counting in how many ways each rank sum can arise
                    when the ranks at hand (tied values share theirs) are dealt out at random. scipy's exact method is for values without
                    ties, and its approximate one gives another P value.${"\"\"\""}
                    ranks = np.rint(2 * stats.rankdata(np.r_[x, y])).astype(int)    # doubled, so that shared ranks are whole numbers
                    ways = np.zeros((len(x) + 1, ranks.sum() + 1))                  # ways[k, s]: how many choices of k ranks have the sum s
                    ways[0, 0] = 1
                    for rank in ranks:
                        ways[1:, rank:] += ways[:-1, :-rank].copy()
                    chance = ways[-1] / ways[-1].sum()
                    observed = ranks[:len(x)].sum()
                    less, greater = chance[:observed + 1].sum(), chance[observed:].sum()
                    p = {"less": less, "greater": greater, "two-sided": min(1, 2 * min(less, greater))}[alternative]
                    return observed / 2 - len(x) * (len(x) + 1) / 2, p
            """,
      "signed_rank_test" to """
                def signed_rank_test(difference, alternative):
                    ${"\"\"\""}The Wilcoxon signed-rank test when differences are tied or zero. The exact P value comes from counting in how many ways each
                    sum can arise when every difference is as likely positive as negative. Zeros have their ranks and count for neither side
                    (Pratt). scipy's exact method is for differences without ties and zeros, and its approximate one gives another P value.${"\"\"\""}
                    ranks = np.rint(2 * stats.rankdata(abs(difference))).astype(int)   # doubled, so that shared ranks are whole numbers
                    ways = np.ones(1)                                                  # ways[s]: how many choices of signs give the sum s
                    for rank in ranks[difference != 0]:
                        ways = np.r_[ways, np.zeros(rank)] + np.r_[np.zeros(rank), ways]
                    chance = ways / ways.sum()
                    observed = ranks[difference > 0].sum()
                    less, greater = chance[:observed + 1].sum(), chance[observed:].sum()
                    p = {"less": less, "greater": greater, "two-sided": min(1, 2 * min(less, greater))}[alternative]
                    return observed / 2, p
            """,
      /** P for Spearman's rho when no values are tied: every order of the ranks is as likely as any other. Up to 9 pairs all orders
      are counted; for more there is the series of Best and Roberts (1975), Applied Statistics 24, 377-379. scipy's spearmanr
      takes the t distribution in every case; with ties, and for more than 1290 pairs, so does this. */
      "p_spearman" to """
                def p_spearman(x, y, p_from_t):
                    ${"\"\"\""}P for Spearman's rho when no values are tied: every order of the ranks is as likely as any other. Up to 9 pairs all orders
                    are counted; for more there is the series of Best and Roberts (1975), Applied Statistics 24, 377-379. scipy's spearmanr
                    takes the t distribution in every case; with ties, and for more than 1290 pairs, so does this.${"\"\"\""}
                    n = len(x)
                    if len(set(x)) < n or len(set(y)) < n or n > 1290:
                        return p_from_t
                    s = ((stats.rankdata(x) - stats.rankdata(y)) ** 2).sum()
                    s = max(s, n * (n**2 - 1) / 3 - s)                      # both tails are the same
                    if n <= 9:
                        orders = np.array(list(itertools.permutations(range(n))))
                        tail = (((orders - np.arange(n)) ** 2).sum(axis=1) >= s).mean()
                    else:
                        z = (6 * (s - 1) / (n * (n**2 - 1)) - 1) * np.sqrt(n - 1)
                        b, u = 1 / n, z**2
                        series = 0.2274 + b * (0.2531 + 0.1745 * b) + u * (-0.0758 + b * (0.1033 + 0.3932 * b)
                            - u * b * (0.0879 + 0.0151 * b - u * (0.0072 - 0.0831 * b + u * b * (0.0131 - 4.6e-4 * u))))
                        tail = min(1, max(0, z * b * series / np.exp(u / 2) + stats.norm.sf(z)))
                    return min(1, 2 * tail)
            """,
      "solve_outwards" to """
                def solve_outwards(f, start, step):
                    ${"\"\"\""}Where f reaches 0, going from `start` in the direction of `step`.${"\"\"\""}
                    while f(start + step) < 0:
                        step *= 2
                        if abs(step) > 100:
                            return step * np.inf
                    return brentq(f, start, start + step, xtol=1e-12)
            """,
      /** Kaplan-Meier: the share that survives each time, with its confidence interval: on the log scale, from Greenwood's variance. */
      "kaplan_meier" to """
                def kaplan_meier(time, event, level):
                    ${"\"\"\""}The share that survives each time, with its confidence interval: on the log scale, from Greenwood's variance.${"\"\"\""}
                    times = np.unique(time)
                    at_risk = np.array([(time >= t).sum() for t in times])
                    events = np.array([(event & (time == t)).sum() for t in times])
                    censored = np.array([(~event & (time == t)).sum() for t in times])
                    survival = np.cumprod(1 - events / at_risk)
                    left = np.where(at_risk > events, at_risk - events, np.nan)           # with nobody left there is no interval
                    margin = stats.norm.ppf((1 + level) / 2) * np.sqrt(np.cumsum(events / (at_risk * left)))
                    return pd.DataFrame({"time": times, "survival": survival, "low": survival * np.exp(-margin),
                                         "high": np.minimum(1, survival * np.exp(margin)), "censored": censored})
            """,
      "time_at_half" to """
                def time_at_half(time, share):
                    ${"\"\"\""}When a curve comes down to one half; the middle of the stretch when it stays exactly there for a while.${"\"\"\""}
                    reached, below = time[share <= 0.5 + 1e-8], time[share < 0.5 - 1e-8]
                    if reached.empty:
                        return np.nan
                    return (reached.iloc[0] + below.iloc[0]) / 2 if len(below) else reached.iloc[0]
            """,
    )

    /** Rounded to 2 decimals. */
    fun round2(v: Double): Double = Math.round(v * 100) / 100.0
    // This rounds to 3 decimals, with halves going toward positive infinity as Math.round does.
    // For example, 2.71828 becomes 2718.28, then 2718, then 2.718. Math.round turns NaN into 0, so
    // NaN comes back as 0.0. A thousandfold value outside the Long range is clamped, so positive
    // infinity comes back as about 9.22e15. The result is the double nearest the rounded decimal,
    // not that decimal exactly.
    fun round3(v: Double): Double = Math.round(v * 1000) / 1000.0
  }
}
