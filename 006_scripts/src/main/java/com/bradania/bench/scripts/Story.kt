package com.bradania.bench.scripts

import com.bradania.bench.data.Category
import com.bradania.bench.data.FigureData
import com.bradania.bench.data.Resolver
import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.Computed
import com.bradania.bench.figures.DrawnFigure
import com.bradania.bench.figures.FigureResults
import com.bradania.bench.figures.Place
import com.bradania.bench.figures.Refusal
import com.bradania.bench.figures.TestOutcome
import com.bradania.bench.figures.lines
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.scale.ScaleKind
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Palette
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.records.AxisScale
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.ScriptLanguage
import com.bradania.bench.records.TestMark
import com.bradania.bench.records.Palette as RPalette

import java.math.BigDecimal
import java.math.MathContext
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * What a script needs to know about one drawn figure or panel, read back from its recipe,
 * its data and its scene.
 */
internal class Story(
    val letter: String?,
    val name: String,
    val recipe: Recipe,
    val results: FigureResults,
    val data: FigureData,
    val bytes: ByteArray,
    val reading: Reading,
    val style: FigureStyle,
    val y: ScriptAxis,
    /** Null where the data names the columns. */
    val x: ScriptAxis?,
    val hasZeroPlace: Boolean,
    val margins: Margins,
    /** Where the scene put the notes, read off the drawing. */
    val notesAt: String,
    /** The risk table's heading, read off the drawing. */
    val atRiskTitle: String,
    /** An overall test's note, without its mark. */
    val testWords: String?,
    /** Whether the key stands right of the plot, or there is none. */
    val isKeyBeside: Boolean
) {
    /**
     * A title that is empty once reduced to plain text counts as none.
     */
    val title: String? = recipe.title?.let(Syntax::plain)?.takeIf { it.isNotEmpty() }

    /** The groups the data names, in the order drawn. */
    val groups: List<Category> = when (val d = data) {
        is FigureData.Columns -> d.groups.map { it.category }
        is FigureData.Paired -> d.conditions
        is FigureData.Curves -> d.series.mapNotNull { it.category }
        is FigureData.Survival -> d.groups.mapNotNull { it.category }
        is FigureData.TwoFactors -> d.groups
    }

    /** The conditions of two-factor data; empty otherwise. */
    val conditions: List<Category> = (data as? FigureData.TwoFactors)?.conditions.orEmpty()

    val test: TestOutcome? get() = computed.test

    val refusals: List<Refusal> get() = computed.refusals

    /**
     * This throws where the results hold no computed part. test and refusals read through it.
     */
    val computed: Computed
        get() = results.computed!!

    private val palette: Palette =
        if (recipe.style.palette == RPalette.Grayscale) Palette.grayscale
        else Palette.okabeIto

    private val own: Map<String, Color> = recipe.style.colors
        .mapKeys { DelimitedText.name(it.key) }
        .mapValues { Color.parse(it.value) }

    /** The figure's own colour for a category, or the palette's. */
    fun color(index: Int, name: String?): Color = own[name] ?: palette.color(index)

    /** The palette's colour at [index]. */
    fun colorOf(index: Int): Color = palette.color(index)

    /** The colour each group is drawn in. */
    val colors: List<Color> = if (groups.isEmpty()) listOf(color(0, null))
    else groups.mapIndexed { i, g -> color(i, g.name) }

    /** The size a marker is drawn at — the recipe's own point size, where it gives one. */
    val markerPt: Double = recipe.style.pointSizePt ?: style.markerPt
    val linePt: Double = style.linePt
    /**
     * Curves are drawn twice the line width, never below 1 pt: 0.4 gives 1.0, and 0.75 gives 1.5.
     */
    val curvePt: Double = max(1.0, 2.0 * style.linePt)

    /** Whether some value lies outside the y axis; survival data is never cut. */
    val isCut: Boolean = data !is FigureData.Survival && data.values.any { !y.contains(it.value) }

    /** Whether some value or the end of some error bar lies outside the y axis. */
    val isErrorCut: Boolean = if (isCut) true else results.computed!!.cells
        .any { c -> listOfNotNull(c.centre?.low, c.centre?.high).any { !y.contains(it) } }

    /**
     * With no brackets the figure has 0 levels.
     */
    val bracketLevels: Int get() = brackets.maxOfOrNull { it.level } ?: 0

    /** The comparison brackets, each on the lowest level where it overlaps none placed before. */
    val brackets: List<BracketLine> = brackets()

    /** Whether the figure is drawn in the grayscale palette. */
    fun isGray(): Boolean = palette.id == "grayscale"

    val paletteSize: Int get() = palette.colors.size

    /** The index of the group with this name, or -1. */
    fun groupIndex(name: String?): Int = groups.indexOfFirst { it.name == name }

    fun conditionIndex(name: String?): Int = conditions.indexOfFirst { it.name == name }

    private fun column(place: Place): Int =
        if (data is FigureData.TwoFactors)
            /**
             * A two-factor column counts groups within conditions: with 3 groups, condition 1 and
             * group 2 give column 1 × 3 + 2 = 5. An unknown name gives -1 from its index lookup.
             */
            conditionIndex(place.condition) * groups.size + groupIndex(place.group)
        else groupIndex(place.group ?: place.condition)

    private fun brackets(): List<BracketLine> {
        val lines = test?.lines.orEmpty()
        // Past MOST_BRACKETS comparisons no bracket is drawn at all, the same as when the recipe
        // hides the test.
        if (recipe.test.show == TestMark.None || lines.size > MOST_BRACKETS) return emptyList()
        // Narrower spans come first, and equal widths go left to right, so short brackets sit
        // lowest and wide ones arch over them. The third value keeps each span's line index.
        val spans = lines.mapIndexed { i, l ->
            Triple(min(column(l.against), column(l.of)), max(column(l.against), column(l.of)), i)
        }.sortedWith(compareBy({ it.second - it.first }, { it.first }))
        val placed = mutableListOf<BracketLine>()
        for ((from, to, line) in spans) {
            // Each bracket takes the lowest level, counting from 1, where it overlaps no bracket
            // already placed. Touching only at an end column is not overlap, so spans 0–1 and 1–2
            // share level 1, and 0–2, placed after them, goes to level 2.
            val level = generateSequence(1) { it + 1 }.first { l ->
                placed.none { b -> b.level == l && b.from < to && from < b.to }
            }
            placed.add(BracketLine(from, to, level, line))
        }
        // The brackets are put back in the order of the test's lines, so a bracket lines up with
        // its entry in the test's lines.
        return placed.sortedBy { it.line }
    }

    /** The subjects drawn in their own colours, where the figure colours by subject. */
    val drawnSubjects: List<String>
        get() = if (recipe.style.colorBy != ColorBy.Subject) emptyList()
        else (data as? FigureData.Columns)?.groups.orEmpty().flatMap { it.subjects.orEmpty() }.distinct() +
                (data as? FigureData.Paired)?.subjects.orEmpty().mapNotNull { it.name }

    /** Every text the figure draws. */
    val drawnTexts: List<String>
        get() = (groups + conditions).map { it.markup } + listOfNotNull(
            y.title,
            x?.title ?: Titles.x(recipe),
            atRiskTitle,
            testWords,
            letter,
            recipe.data!!.units["dose"]
        ) + drawnSubjects

    /** Every text a script prints: the categories' plain names, and a grouped figure's column names. */
    val printedTexts: List<String>
        get() = (groups + conditions).map { Syntax.plain(it.markup) } +
                listOfNotNull(recipe.data!!.columns.group, recipe.data!!.columns.condition)
                    .filter { recipe.kind == FigureKind.Grouped }

    /** The comparison lines cut into runs of [Comparisons.family] each. */
    fun families(c: Comparisons): List<IntRange> =
        (c.lines.indices step c.family).map { it until min(it + c.family, c.lines.size) }

    /**
     * A bracket runs between columns from ≤ to, on a level counted from 1. line is its index among
     * the test's lines.
     */
    class BracketLine(val from: Int, val to: Int, val level: Int, val line: Int)

    companion object {
        private const val MOST_BRACKETS = 15

        /** The test mark at the end of a note: ns, stars or a P value. */
        private val MARK = Regex("(ns|\\*+|P [=<].*)$")

        @OptIn(ExperimentalStdlibApi::class)
        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

        fun all(folder: ResearchFolder, drawn: DrawnFigure, language: ScriptLanguage): List<Story> {
            val recipe = drawn.recipe!!
            val scene = drawn.figure!!.scene
            // A single figure is one story with no letter, index 0, on a 1 × 1 grid.
            return if (recipe.kind != FigureKind.Panels) listOf(
                one(folder, drawn.name, recipe, drawn.results!!, language, drawn.style!!, scene, null, 0, 1, 1)
            ) else {
                val columns = panelColumns(recipe)
                // This is ceiling division: 5 panels in 2 columns take 3 rows.
                val rows = (recipe.panels.size + columns - 1) / columns
                recipe.panels.mapIndexed { i, panel ->
                    val member = folder.figure(panel.figure)!!.recipe!!
                    one(
                        folder, panel.figure, member, drawn.results!!.panels[i], language,
                        drawn.style!!, scene,
                        panel.label ?: drawn.style!!.panelLetters.letter(i), i, columns, rows
                    )
                }
            }
        }

        fun panelColumns(recipe: Recipe): Int {
            val n = recipe.panels.size
            // Without the recipe's own count, single width takes 1 column, up to 4 panels take 2,
            // and more take 3. It is never more than the number of panels.
            return min(
                recipe.panelColumns ?: if (recipe.style.width.id == "single") 1 else if (n <= 4) 2 else 3,
                n
            )
        }

        /** The story of one figure, or of one panel of a composite, read back from its scene. */
        private fun one(
            folder: ResearchFolder,
            name: String,
            recipe: Recipe,
            results: FigureResults,
            language: ScriptLanguage,
            style: FigureStyle,
            scene: Scene,
            letter: String?,
            index: Int,
            columns: Int,
            rows: Int
        ): Story {
            val used = results.data!!
            val root = folder.root.resolve("figures").resolve(name)
            val file = ResearchFolder.fileAt(root, used.file) ?: throw NoScript(
                ScriptRefusal.DataChanged, "there is no data file ${used.file} any more"
            )
            val bytes = Files.readAllBytes(file)
            // The file must exist, match the hash the figure was drawn from, and still resolve, in
            // that order. Each failure throws DataChanged.
            if (sha256(bytes) != used.sha256)
                throw NoScript(ScriptRefusal.DataChanged, "${used.file} is not the file the figure was drawn from any more")
            val data = Resolver.resolve(recipe, bytes).data ?: throw NoScript(
                ScriptRefusal.DataChanged, "${used.file} cannot be read any more"
            )
            val reading = Reading.of(recipe, language, bytes, results.leftOut)

            // The axes' corners, read off the drawing's own ids.
            val prefix = if (letter == null) "" else "panel-${index + 1}-"
            // The axis path is read as corners: the first point gives the top, the second the
            // bottom-left and the third the bottom-right. Each segment after the MoveTo must be a
            // LineTo, or the cast throws. Scene y grows downward, so top is less than bottom.
            val corner = (scene.find("${prefix}axis-lines") as Shape).path.segments
                .map { s ->
                    when (s) {
                        is Path.MoveTo -> s.x to s.y
                        else -> (s as Path.LineTo).let { l -> l.x to l.y }
                    }
                }
            val scaleLine = scene.find("${prefix}axis-x-scale") as Line?
            val top = corner[0].second
            val left = corner[1].first
            val bottom = corner[1].second
            // Where the scene drew an x scale line, its ends span the x axis in place of the
            // corners. Its presence is also what sets hasZeroPlace.
            val right = scaleLine?.x2 ?: corner[2].first
            val names = data is FigureData.Columns || data is FigureData.Paired || data is FigureData.TwoFactors
            // A survival figure without a y title of its own keeps the one the scene drew.
            val yTitle = (scene.find("${prefix}axis-y") as Group).children
            val y = axis(
                recipe.style.y.scale,
                yTitle,
                horizontal = false,
                from = bottom,
                to = top,
                title = Titles.y(recipe) ?: if (recipe.kind == FigureKind.Survival)
                    (scene.find("${prefix}axis-y-title") as? Text)?.plainText else null
            )
            val x = if (names) null else axis(
                recipe.style.x.scale,
                (scene.find("${prefix}axis-x") as Group).children,
                horizontal = true,
                from = scaleLine?.x1 ?: left,
                to = right,
                title = Titles.x(recipe)
            )

            // A panel's page is the slice of wrapped grid the scene laid it on.
            val cellWidth = scene.widthPt / columns
            val cellHeight = scene.heightPt / rows
            // With 3 columns, panel index 4 sits in row 1, column 1.
            val cellRow = index / columns
            val cellColumn = index % columns
            val margins = Margins(
                bottom = ((cellRow + 1) * cellHeight - bottom) / 72.0,
                left = (left - cellColumn * cellWidth) / 72.0,
                top = (top - cellRow * cellHeight) / 72.0,
                right = ((cellColumn + 1) * cellWidth - right) / 72.0
            )

            // A panel's style keeps the member's own point size.
            val panelStyle = if (letter == null) style else style.forPanel(null, recipe.style.pointSizePt)

            // Where the notes and the key were drawn.
            val notes = scene.find("${prefix}notes") as Group?
            val note = notes?.children?.filterIsInstance<Text>()?.firstOrNull()
            val key = scene.find("${prefix}key") as Group?
            val keyAt = key?.children?.filterIsInstance<Text>()?.firstOrNull()?.x

            // The risk table's heading as drawn, or the default one.
            val table = scene.find("${prefix}table") as Group?
            val atRiskTitle = table?.children?.filterIsInstance<Text>()?.firstOrNull()?.plainText ?: "No. at risk"

            // Only log-rank and the one-way tests are overall, so only their note is kept as
            // testWords.
            val computed = results.computed!!
            val overall = when (computed.test) {
                is TestOutcome.LogRank, is TestOutcome.OneWay, is TestOutcome.WelchOneWay, is TestOutcome.Kruskal -> true
                else -> false
            }
            // Only an overall test's note is kept, with its trailing ns, stars or P value cut off.
            // The text before the mark, spaces included, stays.
            val testWords = if (overall) note?.plainText?.replace(MARK, "") else null
            // The notes' quadrant comes from where their first text sits relative to the plot's
            // centre. Smaller y is the top, and with no note it is "topleft".
            val notesAt = if (note == null) "topleft"
            else "${if (note.y < (top + bottom) / 2) "top" else "bottom"}" +
                    if (note.x < (left + right) / 2) "left" else "right"

            return Story(
                letter, name, recipe, results, data, bytes, reading, panelStyle,
                y, x, scaleLine != null, margins, notesAt, Syntax.oneLine(atRiskTitle), testWords,
                isKeyBeside = keyAt == null || keyAt >= right
            )
        }

        /** An axis read back from the drawing: its labelled ticks, its span and its minor ticks. */
        private fun axis(
            scale: AxisScale,
            nodes: List<Node>,
            horizontal: Boolean,
            from: Double,
            to: Double,
            title: String?
        ): ScriptAxis {
            val kind = ScaleKind.byId(scale.id)
            // A tick is an unnamed line across the axis; a labelled one is followed by its unnamed Text.
            fun isTick(n: Node): Boolean =
                n is Line && n.id == null && (if (horizontal) n.x1 == n.x2 else n.y1 == n.y2)
            // A labelled tick is an unnamed cross line followed directly by an unnamed Text. A log
            // scale drops a 0 label. An infinite or NaN position fails the bound test and is
            // dropped.
            val ticks = nodes.zipWithNext().mapNotNull { (n, next) ->
                if (isTick(n) && next is Text && next.id == null)
                    Triple(position(n as Line, horizontal), value(next), next)
                else null
            }.filter { (at, v, _) ->                    // a log scale has no zero, and a tick stands somewhere finite
                !(kind != ScaleKind.Linear && v == 0.0) && abs(at) <= Double.MAX_VALUE
            }
            // A tick line not followed by an unnamed Text is a minor tick. A tick that is the last
            // node pairs with nothing and is neither.
            val minor = nodes.zipWithNext()
                .filter { (n, next) -> isTick(n) && (next !is Text || next.id != null) }
                .map { (n, _) -> position(n as Line, horizontal) }
            // At least one labelled tick is needed, or first() throws.
            val a = ticks.first()
            val b = ticks.last()
            fun at(p: Double): Double {
                // Positions map to values by interpolating, in scale units, between the first and
                // last labelled ticks. On log10 with 1 at 200 pt and 100 at 100 pt, position 150
                // gives log 1, so 10. If both ticks stand at one place, every position gives that
                // tick.
                if (a.first == b.first) return tau(kind, a.second)
                val f = (p - a.first) / (b.first - a.first)
                return tau(kind, a.second) + f * (tau(kind, b.second) - tau(kind, a.second))
            }
            // A value snaps to the label it falls on, else is rounded to [digits] significant digits.
            fun tidy(v: Double, digits: Int = 9): Double {
                val nearest = ticks.map { it.second }.firstOrNull {
                    // A value within a millionth of the axis span, in scale units, of a label
                    // takes that label's exact number.
                    abs(tau(kind, it) - v) < 1e-6 * abs(at(to) - at(from))
                }
                if (nearest != null) return nearest
                // Otherwise rounding to 9 significant digits turns 0.30000000000000004 into 0.3. A
                // result under 1e-12 of the larger of 1 and the axis end counts as 0.
                val r = BigDecimal(value(kind, v)).round(MathContext(digits)).toDouble()
                return if (abs(r) < 1e-12 * max(1.0, abs(value(kind, at(to))))) 0.0 else r
            }
            return ScriptAxis(
                scale = kind,
                from = tidy(at(from)),
                to = tidy(at(to)),
                ticks = ticks.map { (_, v, t) -> ScriptTick(v, markup(t), t.plainText) },
                minor = minor.map { tidy(at(it), 3) },
                title = title
            )
        }

        /** A scene label, back to its number: the superscript spans carry the exponent. */
        private fun value(text: Text): Double {
            val exponent = text.spans.filter { it.risePt > 0.0 }.joinToString("") { it.text }
                .replace('\u2212', '-')
            val mantissa = text.spans.filter { it.risePt <= 0.0 }.joinToString("") { it.text }
                .replace('\u2212', '-').trim()
            if (exponent.isEmpty()) return mantissa.toDouble()
            val (factor, base) =
                if ("\u00d7" in mantissa) mantissa.split("\u00d7").let { it[0].trim().toDouble() to it[1].trim() }
                else 1.0 to mantissa
            val b = BigDecimal(base).toDouble()
            // Powers of ten go through BigDecimal so "2 × 10" raised to −3 gives exactly 0.002.
            // Other bases use pow, so base 2 raised to 5 gives 32.
            return if (b == 10.0) BigDecimal(factor.toString()).scaleByPowerOfTen(exponent.toInt()).toDouble()
                   else factor * b.pow(exponent.toDouble())
        }

        /** The label's markup, with `^` before a superscript — null where it has none. */
        private fun markup(text: Text): String? {
            // A label with no raised span has no markup, and its plain text serves.
            if (text.spans.none { it.risePt > 0.0 }) return null
            return text.spans.joinToString("") { s ->
                if (s.risePt > 0.0) "^" + s.text.replace('\u2212', '-') else s.text
            }
        }

        private fun position(n: Line, horizontal: Boolean): Double =
            if (horizontal) n.x1 else n.y1

        private fun tau(kind: ScaleKind, v: Double): Double = when (kind) {
            ScaleKind.Linear -> v
            ScaleKind.Log10 -> kotlin.math.log10(v)
            ScaleKind.Log2 -> kotlin.math.ln(v) / kotlin.math.ln(2.0)
        }

        private fun value(kind: ScaleKind, t: Double): Double = when (kind) {
            ScaleKind.Linear -> t
            ScaleKind.Log10 -> 10.0.pow(t)
            ScaleKind.Log2 -> 2.0.pow(t)
        }
    }
}
