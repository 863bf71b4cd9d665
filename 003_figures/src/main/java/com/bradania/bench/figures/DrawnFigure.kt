package com.bradania.bench.figures

import com.bradania.bench.plot.figure.Figure
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.records.Recipe

/**
 * One figure drawn from a recipe: the recipe, the figure, the resolved style,
 * the results, the legend, the members and the findings.
 */
public class DrawnFigure internal constructor(
    /** The recipe name. */
    public val name: String,
    /** The parsed recipe, if any. */
    public val recipe: Recipe?,
    /** The drawn figure. */
    public val figure: Figure?,
    /** The resolved style. */
    public val style: FigureStyle?,
    /** The figure's results. */
    public val results: FigureResults?,
    /** The legend text. */
    public val legend: String?,
    internal val members: List<Member>,
    /** Problems and notices. */
    public val findings: List<Finding>,
) {
    /**
     * Both lists are filtered again on every read. A finding whose severity is neither Error nor
     * Notice appears in neither list.
     */
    public val problems: List<Finding> get() = findings.filter { it.severity == Finding.Level.Error }
    /**
     * Order follows findings.
     */
    public val notices: List<Finding> get() = findings.filter { it.severity == Finding.Level.Notice }

    /** Refusals from the results, by name. */
    public val refusals: List<Pair<String, Refusal>> get() = results?.refusals ?: emptyList()
}
