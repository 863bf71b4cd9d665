package com.bradania.bench.scripts

import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.FitOutcome
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeTest
import com.bradania.bench.records.Spread
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.XyView

class PythonScript private constructor(
    private val page: Page,
    private val py: PythonSyntax,
    private val imports: LinkedHashSet<String>,
) {
  /** Writes the parts of the script that belong to one figure. */
  private inner class Figure(
      private val story: Story,
      private val index: Int,
      private val out: Code,
      private val recipe: Recipe,
      private val test: RecipeTest,
      private val computed: Computed,
      private val error: Spread,
      private val isDose: Boolean,
      private val level: String,
      private val percent: String,
      private val several: Boolean,
      private val said: String,
      private val d: String,
      private val i: String,
      private val half: String,
      private val halfName: String,
      private val flat: String,
  ) {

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
      val heldText = heldNonNull.entries.joinToString("") { heldEntry(this@PythonScript, it) }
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
          heldNonNull.entries.joinToString(" and ") { comparisonEntry(this@PythonScript, it) }
      out.comment(
          "By least squares${if (comparison.isEmpty()) "" else ", with $comparison"}. Where the search starts does not change where it ends.",
      )
      val bySeries =
          if (several) story.groups.map { g -> fits.firstOrNull { it.series == g.name } }
          else listOf(fits[0])
      val names = "(${free.joinToString(", ")})"
      if (several)
          out.add(
              "starts = [${bySeries.joinToString(", ") { startEntry(free, this@PythonScript, it!!) }}]   # $names",
          )
      else
          out.add(
              "start = ${doseStart(free, this@PythonScript, fits[0])}".padEnd(58) +
                  "  # $names",
          )
      out.add("fits = {}")
      eachSeries { seriesBlock(bySeries, this@Figure, fits, held, free, this) }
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
            "rest = y - ${if (bottom == 0.0) "" else profileNumber(this@PythonScript, bottom) + " * (1 - s) - "}" +
                "${profileNumber(this@PythonScript, top)} * s"
          } else if (bottom != null) {
            profileRest(
                "s[:, None]",
                if (bottom == 0.0) "y" else "(y - ${profileNumber(this@PythonScript, bottom)} * (1 - s))",
            )
          } else if (top != null) {
            profileRest("(1 - s)[:, None]", "(y - ${profileNumber(this@PythonScript, top)} * s)")
          } else profileRest("np.column_stack([s, 1 - s])", "y")
      add("def sum_of_squares(log_$half):")
      val inner = Code(py)
      inner.add("def with_hill(hill):")
      inner.add("    s = curve(log_dose, log_$half, hill=hill, top=1, bottom=0)")
      inner.indented(residual, "    ")
      inner.add("    return (rest**2).sum()")
      if (hill != null) inner.add("return with_hill(${profileNumber(this@PythonScript, hill)})")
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
      add(profileEnd(intervals, fits, this@Figure, this@PythonScript, true))
      add(profileEnd(intervals, fits, this@Figure, this@PythonScript, false))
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
  }

  private companion object {
    fun round2(v: Double): Double = Math.round(v * 100) / 100.0

    /**
     * Rounds to three decimals, halves upward: 0.4966 becomes 0.497.
     */
    fun round3(v: Double): Double = Math.round(v * 1000) / 1000.0
  }
}
