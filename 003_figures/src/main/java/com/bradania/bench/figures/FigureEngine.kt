package com.bradania.bench.figures

import com.bradania.bench.data.DataException
import com.bradania.bench.data.FigureData
import com.bradania.bench.data.LeftOutReason
import com.bradania.bench.data.Resolver
import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.figure.Figure
import com.bradania.bench.plot.figure.FigureSpec
import com.bradania.bench.plot.figure.Figures
import com.bradania.bench.plot.figure.Panel
import com.bradania.bench.plot.figure.Panels
import com.bradania.bench.plot.figure.PanelsSpec
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.render.PdfOptions
import com.bradania.bench.plot.render.PdfWriter
import com.bradania.bench.plot.render.RasterWriter
import com.bradania.bench.plot.render.SvgWriter
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.text.CjkLanguage
import com.bradania.bench.plot.text.FontSet
import com.bradania.bench.plot.text.SecondFace
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.Near
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.ScriptLanguage
import com.bradania.bench.records.TestName
import com.bradania.bench.records.sha256Hex
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files

/** What a render writes besides the legend and the preview. */
class RenderOptions(
    val outputs: Set<Output> = emptySet(),
    /** Writes the legend even over a hand-edited one. */
    val rewriteLegend: Boolean = false,
)

/**
 * What came of rendering one [figure]: whether it was [drawn], the [files] written (paths from
 * the folder's root, each saying whether it changed) and the [findings].
 */
class RenderReport(
    val figure: String,
    val drawn: Boolean,
    val files: List<OutputFile>,
    val findings: List<Finding>,
)

/**
 * Draws the figures of a research folder and writes what they give: the legend, the preview,
 * the chosen outputs, the source data and the scripts.
 *
 * A figure is drawn from its recipe: its data file is found and checked against the hash the
 * recipe records, resolved, analysed, drawn and put into words. Whatever stands in the way
 * becomes a [Finding]; nothing here throws for a figure that cannot be drawn.
 */
class FigureEngine(
    private val folder: ResearchFolder,
    private val version: String,
    private val device: String,
    private val fonts: FontSource = FontSource.bundled,
    private val scripts: ScriptSource? = null,
) {
    /** The program and its version, as the results and the outputs name them. */
    private val software = "Bradania Bench $version"

    /** The languages a legend can be written in. */
    val legendLanguages: List<String> get() = Words.languages.toList()

    /** The note in the legend region's begin fence. */
    fun legendNote(): String = "written by Bradania Bench $version; a hand-edited legend is kept as it is"

    /** One figure of a panel figure, or a figure on its own, analysed and turned into a spec. */
    private class Part(val figure: AnalysedFigure, val spec: FigureSpec)

    /** Draws the figure [name] as its recipe on disk says; [changed] decides on changed data. */
    fun draw(name: String, changed: ChangedData = ChangedData.Stop): DrawnFigure {
        val findings = mutableListOf<Finding>()
        val recipe = read(name, name, findings) ?: return stopped(name, null, findings)
        return draw(name, recipe, changed, findings)
    }

    /** Draws [recipe], the editor's recipe that may not be saved yet, as the figure [name]. */
    fun draw(name: String, recipe: Recipe): DrawnFigure = draw(name, recipe, ChangedData.Stop, mutableListOf())

    private fun draw(name: String, recipe: Recipe, changed: ChangedData, findings: MutableList<Finding>): DrawnFigure {
        val words = words(name, recipe, findings)
        return try {
            if (recipe.kind == FigureKind.Panels) panels(name, recipe, changed, words, findings)
            else single(name, recipe, changed, words, findings)
        } catch (e: PlotException) {
            stopped(name, recipe, findings + Finding.error(name, e.reason.code, e.message ?: e.reason.code, values = e.values))
        } catch (e: DataException) {
            stopped(name, recipe, findings + Finding.error(name, e.reason.id, e.detail, "data.file"))
        } catch (e: RuntimeException) {
            stopped(name, recipe, findings + Finding.error(name, "failed", e.toString()))
        }
    }

    /** The recipe of [name], or null with the findings that say why there is none. */
    private fun read(name: String, figure: String, findings: MutableList<Finding>): Recipe? {
        val file = folder.figure(name)
        if (file == null) {
            findings += Finding.error(figure, "no_figure", "there is no figure $name", values = mapOf("name" to name))
            return null
        }
        if (file.isNewer) {
            findings += Finding.error(name, "newer_version", "${file.file} is of a newer version of Bradania Bench")
            return null
        }
        findings += file.problems.map { Finding.of(name, it, stops = file.recipe == null) }
        return file.recipe
    }

    private fun single(name: String, recipe: Recipe, changed: ChangedData, words: Words, findings: MutableList<Finding>): DrawnFigure {
        val part = part(name, recipe, changed, words, findings) ?: return stopped(name, recipe, findings)
        val style = FigureStyle.resolve(Drawing.request(recipe.style))
        val fontSet = fontsOf(name, style, findings)
        val figure = withSecondFace(fontSet, recipe) { Figures.draw(part.spec, style, it) }
        findings += (style.warnings + style.fontWarnings(fontSet) + figure.warnings).distinct().map { Finding.of(name, it) }
        val legend = LegendText.of(part.figure, words, version)
        return DrawnFigure(name, recipe, figure, style, part.figure.results, legend,
            listOf(Member(null, part.figure)), sorted(findings))
    }

    private fun panels(name: String, recipe: Recipe, changed: ChangedData, words: Words, findings: MutableList<Finding>): DrawnFigure {
        val style = FigureStyle.resolve(Drawing.request(recipe.style))
        val members = recipe.panels.mapIndexed { i, panel ->
            val own = read(panel.figure, name, findings) ?: return stopped(name, recipe, findings)
            if (own.kind == FigureKind.Panels) {
                findings += Finding.error(name, "panels_in_panels", "the panel ${panel.figure} is itself a figure of panels",
                    "panels", values = mapOf("panel" to panel.figure))
                return stopped(name, recipe, findings)
            }
            val part = part(panel.figure, own, changed, words, findings) ?: return stopped(name, recipe, findings)
            Triple(panel.label ?: style.panelLetters.letter(i), own, part)
        }
        val fontSet = fontsOf(name, style, findings)
        val spec = PanelsSpec(
            members.map { (letter, own, part) ->
                Panel(part.spec, letter, Drawing.palette(own.style), own.style.pointSizePt)
            },
            columns(recipe),
            recipe.title,
        )
        val figure = withSecondFace(fontSet, recipe) { Panels.draw(spec, style, it) }
        findings += (style.warnings + style.fontWarnings(fontSet) + figure.warnings).distinct().map { Finding.of(name, it) }
        val results = FigureResults(software, name, "figures/$name/recipe.yaml", recipe.kind.id,
            panels = members.map { it.third.figure.results })
        val legend = LegendText.ofPanels(recipe.title, members.map { it.first to it.third.figure },
            style.panelLetters.bold, words, version)
        return DrawnFigure(name, recipe, figure, style, results, legend,
            members.map { Member(it.first, it.third.figure) }, sorted(findings))
    }

    /** As many columns as the recipe asks for, or as its width and number of panels suit. */
    private fun columns(recipe: Recipe): Int {
        val n = recipe.panels.size
        return minOf(recipe.panelColumns ?: if (recipe.style.width.id == "single") 1 else if (n <= 4) 2 else 3, n)
    }

    /**
     * One figure read from its data, analysed and drawn as a spec; null when its data cannot
     * be placed, with the findings that say why.
     */
    private fun part(name: String, recipe: Recipe, changed: ChangedData, words: Words, findings: MutableList<Finding>): Part? {
        val data = recipe.data ?: run {
            findings += Finding.error(name, "no_data", "the recipe names no data file", "data")
            return null
        }
        val file = ResearchFolder.fileAt(folder.root.resolve("figures").resolve(name), data.file)
        if (file == null) {
            findings += Finding.error(name, "no_data_file", "there is no data file ${data.file}", "data.file",
                values = mapOf("file" to data.file))
            return null
        }
        val bytes = try {
            Files.readAllBytes(file)
        } catch (e: IOException) {
            findings += Finding.error(name, "data_unreadable", "${data.file} cannot be read: ${e.message}", "data.file")
            return null
        }
        val sha256 = sha256Hex(bytes)
        val isChanged = sha256 != data.sha256
        if (isChanged) {
            val message = "${data.file} is not the file the figure was made from any more; take the data as it is now, or put the file back"
            val values = mapOf("file" to data.file)
            if (changed == ChangedData.Stop) {
                findings += Finding.error(name, "data_changed", message, "data.sha256", values = values)
                return null
            }
            findings += Finding.notice(name, "data_changed", message, "data.sha256", values = values)
        }
        val resolution = Resolver.resolve(recipe, bytes)
        findings += resolution.problems.map { Finding.of(name, recipe, it) }
        val figureData = resolution.data ?: return null
        val wrong = unplaceable(name, recipe, figureData)
        findings += wrong
        if (wrong.isNotEmpty()) return null
        findings += notices(name, recipe, figureData)
        val results = FigureResults(
            software, name, "figures/$name/recipe.yaml", recipe.kind.id,
            DataUsed(data.file, data.sha256, sha256, isChanged, resolution.rowsUsed, resolution.rowsInFile),
            figureData.leftOut.map { LeftOutCell(it.row, it.column, it.text, (it.reason as? LeftOutReason.Excluded)?.reason) },
            Analysis.of(recipe, figureData),
        )
        val analysed = AnalysedFigure(name, recipe, figureData, results)
        val drawing = Drawing.of(analysed, words)
        findings += drawing.notices
        return Part(analysed, drawing.spec)
    }

    /** What the figure should say and does not: what n is, and colours of groups it does not have. */
    private fun notices(name: String, recipe: Recipe, data: FigureData): List<Finding> = buildList {
        val unit = recipe.data!!.nIs
        if (unit == null) {
            add(Finding.notice(name, "n_is_not_given", "the legend cannot say what n counts; say it in data.n_is", "data.n_is"))
        } else if (contradictsSubjects(unit, data)) {
            val group = (data as FigureData.Columns).groups.first { it.repeatedSubjects.isNotEmpty() }
            val subject = group.repeatedSubjects.first()
            add(Finding.notice(name, "n_is_not_the_number_of_subjects",
                "the subject $subject has more than one value in ${group.category.name}, so n is not the number of ${unit.words("en")}",
                "data.n_is", values = mapOf("group" to group.category.name, "subject" to subject)))
        } else if (unit.isRepeatedMeasure && recipe.test.name != TestName.None) {
            val id = (unit as NUnit.Listed).id
            add(Finding.notice(name, "test_of_repeated_measures",
                "the test takes each ${unit.words("en")} value as independent, which repeated measures are not",
                "data.n_is", values = mapOf("n_is" to id)))
        }
        val known = when (data) {
            is FigureData.Columns -> data.groups.map { it.category }
            is FigureData.Paired -> data.conditions
            is FigureData.Curves -> data.series.mapNotNull { it.category }
            is FigureData.Survival -> data.groups.mapNotNull { it.category }
            is FigureData.TwoFactors -> data.groups + data.conditions
        }.map { it.name }
        for (group in recipe.style.colors.keys.filter { DelimitedText.name(it) !in known }) {
            add(Finding.notice(name, "unknown_colour_group", "style.colors names $group, which is no group of the data",
                "style.colors", suggestion = Near.name(group, known), values = mapOf("text" to group)))
        }
    }

    /** The words of the recipe's legend language; English, with a notice, when it has none. */
    private fun words(name: String, recipe: Recipe, findings: MutableList<Finding>): Words =
        Words.find(recipe.legend.language) ?: Words.english.also {
            findings += Finding.notice(name, "legend_language_not_ready",
                "the legend cannot be written in ${recipe.legend.language} yet; it is in English", "legend.language",
                values = mapOf("language" to recipe.legend.language))
        }

    /** The fonts of the style's family, with a notice when another family stands in for it. */
    private fun fontsOf(name: String, style: FigureStyle, findings: MutableList<Finding>) =
        fonts.fonts(style.fontFamily).also {
            // A substitution is the drawing's own warning; this is a family taken without one.
            if (it.substitution == null && it.family != style.fontFamily) {
                findings += Finding.notice(name, "font_not_used", "the figure is in ${it.family}, not in ${style.fontFamily}",
                    "style.font.family", values = mapOf("asked" to style.fontFamily, "used" to it.family))
            }
        }

    /**
     * Draws with [fonts]; when a label holds characters that the main face lacks, draws again with
     * the machine's second face for the label's language, the legend's language deciding where the
     * text alone does not.
     */
    private fun withSecondFace(fonts: FontSet, recipe: Recipe, draw: (FontSet) -> Figure): Figure = try {
        draw(fonts)
    } catch (e: PlotException) {
        val text = e.values["text"]
            ?.takeIf { e.reason == PlotException.Reason.MissingGlyph && fonts.second == null && fonts.lacks(it) } ?: throw e
        val preferred = CjkLanguage.entries.firstOrNull { it.tag.equals(recipe.legend.language, ignoreCase = true) } ?: CjkLanguage.Japanese
        draw(fonts.withSecond(CjkLanguage.of(text, preferred)?.let { SecondFace.find(it) } ?: throw e))
    }

    private fun stopped(name: String, recipe: Recipe?, findings: List<Finding>) =
        DrawnFigure(name, recipe, null, null, null, null, emptyList(), sorted(findings))

    private fun sorted(findings: List<Finding>) = findings.sortedWith(::bySeverity)

    /**
     * Draws the figure [name] and writes its legend, its preview and the [RenderOptions.outputs];
     * an output that cannot be made is a finding, and nothing is written when writing fails.
     */
    fun render(name: String, options: RenderOptions = RenderOptions()): RenderReport {
        val drawn = draw(name)
        val figure = drawn.figure ?: return RenderReport(name, false, emptyList(), drawn.findings)
        val recipe = drawn.recipe!!
        val scene = figure.scene
        val findings = drawn.findings.toMutableList()
        val base = "figures/$name"
        val files = linkedMapOf<String, ByteArray>()
        try {
            if (recipe.legend.auto) {
                val legend = LegendFile.update(folder.root.resolve("$base/legend.md"), drawn.legend!!, legendNote(), options.rewriteLegend)
                legend.text?.let { files["$base/legend.md"] = it.toByteArray() }
            }
        } catch (e: IOException) {
            findings += Finding.error(name, "cannot_write", "$base/legend.md cannot be read: ${e.message}")
        }
        files["$base/out/preview.png"] = png(scene, PREVIEW_DPI, false)
        val dpi = recipe.export.dpi ?: drawn.style!!.rasterDpi
        for (output in Output.entries.filter { it in options.outputs }) {
            try {
                when (output) {
                    Output.Pdf -> files["$base/out/$name.pdf"] = PdfWriter.write(scene, PdfOptions(software))
                    Output.Svg -> files["$base/out/$name.svg"] = SvgWriter.write(scene).toByteArray()
                    Output.Tiff -> files["$base/out/$name.tiff"] = png(scene, dpi, true)
                    Output.Png -> files["$base/out/$name.png"] = png(scene, dpi, false)
                    Output.SourceData -> SourceData.files(recipe.style.preset, listOf(drawn))
                        .forEach { (file, bytes) -> files["$base/$file"] = bytes }
                    Output.RScript -> script(drawn, ScriptLanguage.R, findings)?.let { files["$base/out/${SCRIPTS.getValue(ScriptLanguage.R)}"] = it }
                    Output.PythonScript -> script(drawn, ScriptLanguage.Python, findings)?.let { files["$base/out/${SCRIPTS.getValue(ScriptLanguage.Python)}"] = it }
                }
            } catch (e: PlotException) {
                findings += Finding.error(name, e.reason.code, e.message ?: e.reason.code, values = e.values)
            }
        }
        files[".bradania/cache/figures/$name/results.json"] = drawn.results!!.json().toByteArray()
        val changed = try {
            AtomicFiles.write(files.mapKeys { folder.root.resolve(it.key) })
        } catch (e: IOException) {
            findings += Finding.error(name, "cannot_write", "$base cannot be written: ${e.message}")
            return RenderReport(name, true, emptyList(), sorted(findings))
        }
        return RenderReport(name, true, files.keys.map { OutputFile(it, folder.root.resolve(it) in changed) }, sorted(findings))
    }

    /** Renders every figure of the folder, figures of panels last. */
    fun renderAll(): List<RenderReport> =
        folder.figures().sortedWith(::panelsLast).map { render(it.name) }

    /** The script's text, or null with the finding that says why there is none. */
    private fun script(drawn: DrawnFigure, language: ScriptLanguage, findings: MutableList<Finding>): ByteArray? {
        val source = scripts ?: run {
            findings += Finding.error(drawn.name, "script_not_ready", "no ${language.id} script can be written here yet", "export.scripts")
            return null
        }
        return when (val script = source.write(folder, drawn, language)) {
            is FigureScript.Written -> script.text.toByteArray()
            is FigureScript.Refused -> {
                findings += Finding.error(drawn.name, "script_${script.reason}", script.detail, "export.scripts")
                null
            }
        }
    }

    private fun png(scene: Scene, dpi: Int, tiff: Boolean): ByteArray =
        ByteArrayOutputStream().also {
            if (tiff) RasterWriter.writeTiff(scene, dpi, it) else RasterWriter.writePng(scene, dpi, it)
        }.toByteArray()

    /**
     * Records the data file as it is now in the recipe of [name], or of each figure of its
     * panels. Throws [RecordException] when a recipe cannot be written or its data file is gone.
     */
    fun acceptData(name: String) {
        val file = folder.figure(name) ?: throw RecordException(RecordException.Reason.NoFigure, name)
        val recipe = file.recipe ?: throw RecordException(RecordException.Reason.InvalidRecipe, file.file)
        if (recipe.kind != FigureKind.Panels) return accept(file)
        for (panel in recipe.panels.map { it.figure }.distinct()) {
            val member = folder.figure(panel) ?: throw RecordException(RecordException.Reason.NoFigure, panel)
            if (member.recipe?.kind != FigureKind.Panels) accept(member)
        }
    }

    private fun accept(file: FigureFile) {
        val data = file.recipe?.data ?: throw RecordException(RecordException.Reason.InvalidRecipe, file.file)
        val at = ResearchFolder.fileAt(folder.root.resolve("figures").resolve(file.name), data.file)
            ?: throw RecordException(RecordException.Reason.ChangedOnDisk, data.file)
        RecipeWriter(folder).useData(file, data.file, sha256Hex(Files.readAllBytes(at)))
    }

    companion object {
        /** The file each script is written to, under the figure's `out`. */
        val SCRIPTS: Map<ScriptLanguage, String> = mapOf(ScriptLanguage.R to "figure.R", ScriptLanguage.Python to "figure.py")

        /** The resolution of the preview picture. */
        private const val PREVIEW_DPI = 150
    }
}
