package com.bradania.bench.scripts

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.figures.Computed
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.Spread
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class PythonScript(
    private val page: Page,
    private val py: PythonSyntax,
    private val code: Code,
) {
    private companion object {
        /**
         * Rounds to two places to keep the script's numbers short, e.g. 0.3456 becomes 0.35.
         * round3 keeps three, e.g. 0.12345 becomes 0.123.
         */
        fun round2(v: Double) = Math.round(v * 100) / 100.0

        fun round3(v: Double) = Math.round(v * 1000) / 1000.0
    }

    @Suppress("unused")
    private inner class Figure(
        private val story: Story,
        private val index: Int,
        private val out: Code,
        private val recipe: Recipe,
        private val computed: Computed,
        private val error: Spread,
        private val isTwoWay: Boolean,
        private val bySubject: Boolean,
        private val i: String,
        private val lineWidth: String,
        private val curveWidth: String,
        private val marker: String,
        private val plotWidthIn: Double,
        private val plotHeightIn: Double,
        private val drawn: String,
        private val clip: String,
    ) {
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
            else if (axis.isLog) out.add("ax.${name}axis.minorticks_off()")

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
                    "[(color, 0.45) for color in colors * len(conditions)]"
                } else {
                    "[(color, 0.45) for color in colors]"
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
            out.add(errorBarCall(x, low, high, cap, color))
        }
    }
}
