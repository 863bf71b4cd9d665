/*
 * Builds one figure from several panels placed in a grid of equal-width columns, each panel
 * optionally marked with a letter in its top-left corner. Every panel's frame is settled again and
 * again against insets pooled across its column (left, right, y labels) and its row (top, bottom).
 * Rows grow whenever a panel needs more height, for up to 30 rounds. The last settled frames then
 * give the nodes, which are shifted to their grid cell and grouped per panel, and each panel's
 * warnings are tagged with its letter.
 */
package com.bradania.bench.plot.figure

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.Warning
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.moved
import com.bradania.bench.plot.text.FontSet
import com.bradania.bench.plot.text.FontStyle
import com.bradania.bench.plot.text.Label
import com.bradania.bench.plot.text.LabelMarkup
import kotlin.math.abs

/**
 * Joins panels into one figure laid out in a grid, lettering each panel and settling the
 * panels' frames until their insets line up along every row and column.
 */
object Panels {

    /** Lays the panels of [spec] out in at most 12 columns, row after row. */
    fun draw(spec: PanelsSpec, style: FigureStyle, fonts: FontSet): Figure {
        // Empty input is rejected here, before the panel count is used to size the grid below.
        if (spec.panels.isEmpty())
            invalid("a figure needs at least one panel")
        if (spec.columns !in 1..12)
            invalid("panels cannot stand in ${spec.columns} columns")

        // Fewer panels than columns shrink the grid, so 2 panels in 3 columns give 2 columns. Rows
        // round up, so 5 panels in 3 columns give (5 + 2) / 3 = 2 rows, the last one partly
        // filled.
        val columns = minOf(spec.columns, spec.panels.size)
        val rows = (spec.panels.size + columns - 1) / columns
        val gap = style.panelGapPt
        // Each column gets an equal share of the width left after the gaps: at 500 pt wide with 3
        // columns and a 10 pt gap, that is (500 - 20) / 3 = 160 pt.
        val width = (style.widthPt - (columns - 1) * gap) / columns
        val allotted = if (style.heightGiven) style.heightPt else style.maxHeightPt
        val shared = (allotted - (rows - 1) * gap) / rows
        // Without a given height, a row starts at the smaller of its share of the maximum height
        // and the column width times the height ratio; the loop below may still raise it.
        val heights = DoubleArray(rows) {
            if (style.heightGiven) shared else minOf(shared, width * style.heightRatio)
        }

        // A panel's own label takes precedence over the style's letter for its index; a blank
        // letter draws nothing and keeps no corner room.
        val letters = spec.panels.mapIndexed { index, panel ->
            panel.label ?: style.panelLetters.letter(index)
        }
        val letterLabels = letters.map { letter ->
            if (letter.isBlank()) null
            else Label.shape(letter, fonts, style.panelLetters.sizePt,
                if (style.panelLetters.bold) FontStyle.Bold else FontStyle.Regular)
        }

        // Room each panel's corner keeps free for its letter.
        val corners = letterLabels.map { label ->
            if (label == null) 0.0 to 0.0
            else (style.marginPt + label.width + style.textPt * 0.5) to
                (style.marginPt + label.top + style.textPt * 0.3)
        }

        fun letterStyle(panel: Panel) =
            style.forPanel(panel.palette, panel.pointSizePt, panel.offsetAxes)
        val styles = spec.panels.map(::letterStyle)
        val frames = spec.panels.mapIndexed { index, panel ->
            Figures.frame(panel.figure, styles[index], fonts)
        }

        val cap = Label.shape("0", fonts, style.textPt).metrics.capHeight
        // A lettered panel needs a top inset of its corner height plus half the cap height of a
        // digit at text size, so the letter stays clear of the panel's content.
        val needs = corners.map {
            Insets(top = if (it.second > 0.0) it.second + cap / 2 else 0.0)
        }.toMutableList()

        // Settles the frames again until no row grows and every panel fits the insets
        // shared along its row and column.
        lateinit var settled: List<Frame.Settled>
        // Capped at 30 rounds; if nothing settles by then, the frames from the last round are used
        // as they are.
        for (round in 0 until 30) {
            // Pooling left, right and y-label insets over the column and top and bottom over the
            // row lines up panel edges across the grid.
            val lined = spec.panels.indices.map { panel ->
                val column = needs.filterIndexed { i, _ -> i % columns == panel % columns }
                val row = needs.filterIndexed { i, _ -> i / columns == panel / columns }
                Insets(column.maxOf { it.left }, row.maxOf { it.top },
                    column.maxOf { it.right }, row.maxOf { it.bottom },
                    column.maxOf { it.yLabels })
            }
            settled = frames.mapIndexed { panel, (frame, _) ->
                try {
                    // The space offered never drops below the row's first share, even when the
                    // row's current height is smaller.
                    frame.settle(Sheet(width, heights[panel / columns],
                        maxOf(shared, heights[panel / columns]), lined[panel], corners[panel]))
                } catch (failure: PlotException) {
                    // The failure is rethrown with the panel's letter in front of its message,
                    // keeping the reason, cause and values.
                    throw PlotException(failure.reason,
                        inPanel(letters[panel], failure.message ?: ""), failure, failure.values)
                }
            }

            var settledNow = true
            settled.forEachIndexed { panel, s ->
                val band = panel / columns
                // A row only ever grows, up to its tallest settled panel, and any growth forces
                // another round.
                if (s.height > heights[band] + CLOSE) {
                    heights[band] = s.height
                    settledNow = false
                }
                if (!within(s.insets, lined[panel])) settledNow = false
                // The settled insets are folded into this panel's needs, so the next round pools
                // the larger values.
                needs[panel] = s.insets.orMore(needs[panel])
            }
            if (settledNow) break
        }

        val children = mutableListOf<Node>()
        val warnings = mutableListOf<Warning>()
        var from = 0.0
        spec.panels.indices.forEach { at ->
            val column = at % columns
            // On the first column of each new row, the vertical offset moves down by the previous
            // row's height plus one gap.
            if (column == 0 && at > 0) from += heights[at / columns - 1] + gap

            val (figure, drawn) = frames[at]
            val nodes = figure.nodes(settled[at], corners[at])
            val letterNode = letterLabels[at]?.let {
                it.node("letter", style.marginPt,
                    style.marginPt + it.top)
            }
            children += Group("panel-${at + 1}",
                (nodes + listOfNotNull(letterNode)).map {
                    // Prefixing node ids with the panel number keeps them distinct across panels.
                    it.moved(column * (width + gap), from, "panel-${at + 1}-")
                })

            // Warnings the figure style already carries are dropped from the panel style's list,
            // because they are reported once for the whole figure below.
            warnings += ((styles[at].warnings - style.warnings.toSet()) + settled[at].warnings + drawn.distinct())
                .map { it.copy(message = inPanel(letters[at], it.message)) }
        }

        // The height is the sum of the final row heights plus the gaps between rows.
        val scene = Scene(style.widthPt, heights.sum() + (rows - 1) * gap,
            Group("figure", children), Color.white, spec.title?.let(LabelMarkup::plain))
        return Figure(scene, style.warnings + style.fontWarnings(fonts, scene.fonts) + warnings)
    }

    /** Tags a message with its panel's letter. */
    private fun inPanel(letter: String, message: String) =
        if (letter.isBlank()) message else "Panel ${LabelMarkup.plain(letter)}: $message"

    /** Whether no side of [insets] exceeds the one of [other] by [CLOSE] or more. */
    private fun within(insets: Insets, other: Insets): Boolean = listOf(
        insets.left - other.left, insets.top - other.top, insets.right - other.right,
        insets.bottom - other.bottom, insets.yLabels - other.yLabels,
    ).all { abs(it) < CLOSE || it < 0.0 }

    /**
     * This tolerance is used when comparing heights and insets, so differences below it count as
     * equal.
     */
    private const val CLOSE = 1e-6
}
