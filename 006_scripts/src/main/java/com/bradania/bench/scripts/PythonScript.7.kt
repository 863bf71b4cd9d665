package com.bradania.bench.scripts

import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.BoxShape
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.Spread
import com.bradania.bench.records.Whiskers

internal class PythonScript(private val page: Page, private val py: PythonSyntax) {

  private companion object {
    /**
     * Rounds to two decimals so the script prints short numbers; 0.317 becomes 0.32.
     */
    fun round2(v: Double): Double = Math.round(v * 100) / 100.0

    fun round3(v: Double): Double = Math.round(v * 1000) / 1000.0
  }

  private inner class Figure(
    private val story: Story,
    private val out: Code,
    private val recipe: Recipe,
    private val computed: Computed,
    private val error: Spread,
    private val bySubject: Boolean,
    private val several: Boolean,
    private val i: String,
    private val lineWidth: String,
    private val curveWidth: String,
    private val marker: String,
    private val plotWidthIn: Double,
    private val drawn: String,
    private val flat: String,
    private val subjectCount: Int,
    private val clip: String,
    private val errorClip: String,
    private val dashes: String,
    private val symbolOf: String,
  ) {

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
        val drawn = "$view\nax.fill_betweenx(y, k - width, k + width, fc=(colors[k], 0.35), ec=edge(colors[k]), lw=$lineWidth)"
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
        val boxFace = if (shape == BoxShape.BoxViolin) "\"white\"" else "(colors[k], 0.35)"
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
          "handles = [plt.Rectangle((0, 0), 1, 1, fc=(color, 0.45), ec=\"black\", lw=$lineWidth) for color in colors]",
        )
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
      eachSeries {
        add(points("at", "means[$i]"))
        if (error != Spread.None) add(errorBarCall("at", "lo", "hi", cap("at"), "colors[$i]"))
        add("ax.plot(at, means[$i], color=line_colors[$i], lw=$curveWidth$dashes, zorder=2)")
      }
      if (several) key("both")
    }
  }
}
