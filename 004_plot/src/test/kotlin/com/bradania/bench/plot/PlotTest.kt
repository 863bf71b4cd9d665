package com.bradania.bench.plot

import com.bradania.bench.plot.PlotException.Reason
import com.bradania.bench.plot.figure.*
import com.bradania.bench.plot.preset.FigureStyle
import com.bradania.bench.plot.preset.StyleRequest
import com.bradania.bench.plot.preset.WidthOption
import com.bradania.bench.plot.render.PdfWriter
import com.bradania.bench.plot.render.RasterWriter
import com.bradania.bench.plot.render.SvgWriter
import com.bradania.bench.plot.scale.ScaleKind
import com.bradania.bench.plot.scale.Ticks
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.plot.text.FontFace
import com.bradania.bench.plot.text.FontOrigin
import com.bradania.bench.plot.text.FontSet
import com.bradania.bench.plot.text.FontStyle
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.roundToInt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class PlotTest {
    private val fonts = FontSet.liberationSans()
    private val style = FigureStyle.resolve(StyleRequest())
    private val ce = CenterAndError(2.0, 1.5, 2.5)
    private val fit = FittedCurve(
        listOf(XyPoint(1.0, 1.0), XyPoint(10.0, 5.0), XyPoint(100.0, 9.0)),
        confidence = listOf(BandPoint(1.0, 0.5, 1.5), BandPoint(100.0, 8.0, 10.0)),
    )
    private fun g(key: String, vararg v: Double) = GroupPoints(key, key.uppercase(), v.toList())

    private val kinds: List<FigureSpec> = listOf(
        ColumnScatterSpec(listOf(ScatterGroup(g("a", 1.0, 2.0, 3.0), ce), ScatterGroup(g("b", 2.0, 4.0, 5.0), null)),
            bar = true, placement = PointPlacement.Jitter(7), brackets = listOf(Bracket("a", "b", "*"))),
        BoxViolinSpec(listOf(BoxGroup(g("a", 1.0, 2.0, 3.0, 4.0, 5.0), Quartiles(2.0, 3.0, 4.0)), BoxGroup(g("b", 2.0, 3.0, 6.0), null)),
            shape = BoxShape.BoxViolin),
        PairedSpec(listOf(PairedCondition("pre", "Pre", ce), PairedCondition("post", "Post")),
            listOf(PairedSubject("s1", listOf(1.0, 2.0)), PairedSubject("s2", listOf(1.5, null)))),
        XySpec(listOf(XySeries("x", "X", listOf(XyPoint(1.0, 1.2), XyPoint(2.0, 2.1)), fit))),
        TimeCourseSpec(listOf(TimeSeries("t", "T", listOf(TimePoint(0.0, ce, listOf(1.0, 2.0)), TimePoint(4.0, CenterAndError(3.0), listOf(3.0)))))),
        DoseResponseSpec(listOf(DoseSeries("d", "D", listOf(DosePoint(0.0, listOf(1.0)), DosePoint(1.0, listOf(1.0, 1.2)), DosePoint(100.0, listOf(9.0))),
            fit, fitAtZero = 0.9, ec50 = Ec50Mark(10.0, 5.0)))),
        SurvivalSpec(listOf(SurvivalSeries("s", "S", listOf(SurvivalRow(0.0, 10, 1.0), SurvivalRow(5.0, 8, 0.8, 0.6, 0.95, 1), SurvivalRow(9.0, 3, 0.5)))),
            showBand = true),
        GroupedSpec(listOf(GroupedCondition("c1", "C1"), GroupedCondition("c2", "C2")), listOf(
            GroupedSeries("g1", "G1", listOf(GroupedCell(listOf(1.0, 2.0), ce), null)),
            GroupedSeries("g2", "G2", listOf(GroupedCell(listOf(3.0)), GroupedCell(listOf(2.0, 4.0)))))),
    )

    @Test
    fun `every kind and a board draw to SVG, PDF, PNG and TIFF`() {
        val board = Panels.draw(PanelsSpec(kinds.map { Panel(it) }, columns = 3),
            FigureStyle.resolve(StyleRequest(width = WidthOption.Double)), fonts)
        for (scene in kinds.map { Figures.draw(it, style, fonts).scene } + board.scene) {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SvgWriter.write(scene).byteInputStream())
            Loader.loadPDF(PdfWriter.write(scene)).use { assertTrue(PDFTextStripper().getText(it).isNotBlank()) }
            val width = (scene.widthPt * 100 / 72).roundToInt()
            val png = ByteArrayOutputStream().also { RasterWriter.writePng(scene, 100, it) }.toByteArray()
            val reader = ImageIO.getImageReadersByFormatName("png").next()
            reader.input = ImageIO.createImageInputStream(png.inputStream())
            assertEquals(width, reader.read(0).width)
            val phys = (reader.getImageMetadata(0).getAsTree("javax_imageio_png_1.0") as IIOMetadataNode)
                .getElementsByTagName("pHYs").item(0) as IIOMetadataNode
            assertEquals(Math.round(100 / 0.0254).toString(), phys.getAttribute("pixelsPerUnitXAxis"))
            val tiff = ByteArrayOutputStream().also { RasterWriter.writeTiff(scene, 100, it) }.toByteArray()
            assertEquals(width, ImageIO.read(tiff.inputStream()).width)
        }
        // Seeded jitter: the same data draws the same figure.
        assertEquals(SvgWriter.write(Figures.draw(kinds[0], style, fonts).scene), SvgWriter.write(Figures.draw(kinds[0], style, fonts).scene))
    }

    @Test
    fun `ticks fall on round values and on powers of a log scale`() {
        assertEquals(listOf("0", "2", "4", "6", "8", "10"), Ticks.choose(ScaleKind.Linear, 0.3, 9.7).major.map { it.label })
        assertEquals("−4", Ticks.choose(ScaleKind.Linear, -4.2, 3.1, includeZero = false).major[1].label)
        val log = Ticks.choose(ScaleKind.Log10, 2.0, 5000.0)
        assertEquals(listOf(1.0, 10.0, 100.0, 1000.0, 10000.0), log.major.map { it.value })
        assertTrue(20.0 in log.minor)
        assertEquals(Reason.InvalidSpec, assertFailsWith<PlotException> { Ticks.choose(ScaleKind.Log10, 0.0, 10.0) }.reason)
    }

    @Test
    fun `a journal preset resolves its widths and warns past its rules`() {
        assertEquals(89 * FigureStyle.PT_PER_MM, style.widthPt, 1e-9)
        assertEquals(183 * FigureStyle.PT_PER_MM, FigureStyle.resolve(StyleRequest(width = WidthOption.Double)).widthPt, 1e-9)
        val past = FigureStyle.resolve(StyleRequest(widthMm = 200.0, heightMm = 180.0, fontSizePt = 4.0))
        assertEquals(setOf("width_above_maximum", "height_above_maximum", "text_below_minimum"), past.warnings.map { it.code }.toSet())
        assertEquals(Reason.NoPresetWidth, assertFailsWith<PlotException> { FigureStyle.resolve(StyleRequest(preset = "elife")) }.reason)
        assertEquals(Reason.UnknownPreset, assertFailsWith<PlotException> { FigureStyle.resolve(StyleRequest(preset = "none")) }.reason)
    }

    @Test
    fun `a font that forbids embedding is refused`() {
        val data = FontSet::class.java.getResourceAsStream("/com/bradania/bench/plot/fonts/liberation-sans/LiberationSans-Regular.ttf")!!.readBytes()
        val sfnt = ByteBuffer.wrap(data)
        val os2 = (0 until sfnt.getShort(4)).map { 12 + 16 * it }.first { String(data, it, 4) == "OS/2" }
        sfnt.putShort(sfnt.getInt(os2 + 8) + 8, 0x0002) // fsType: restricted licence
        val face = FontFace("Locked", FontStyle.Regular, FontOrigin.System, "test", data)
        val scene = Figures.draw(kinds[0], style, FontSet(face, face, face, face)).scene
        assertEquals(Reason.FontEmbeddingNotPermitted, assertFailsWith<PlotException> { PdfWriter.write(scene) }.reason)
    }

    @Test
    fun `a side legend taller than the figure goes above it`() {
        val many = XySpec((1..40).map { XySeries("s$it", "S$it", listOf(XyPoint(1.0, it.toDouble()), XyPoint(2.0, it + 1.0))) })
        val scene = Figures.draw(many, style, fonts).scene
        val below = mutableListOf<Text>()
        scene.walk { if (it is Text && it.y > scene.heightPt) below += it }
        assertEquals(emptyList(), below)
    }
}
