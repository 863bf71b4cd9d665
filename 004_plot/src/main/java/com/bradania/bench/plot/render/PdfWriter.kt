/*
 * Turns a scene into the bytes of a one-page PDF 1.7 file. `write` opens a PDFBox document and
 * attaches an ICC-based sRGB colour space. It adds a transparency group only when some colour is
 * not opaque, then embeds each scene font as a subset TrueType or CFF Type0 font with its own
 * ToUnicode map. `Content` turns the node tree into page operators, using the `PdfFont` codes and
 * widths. Finally every stream is rewritten unfiltered and the file ID is set from a digest. Every
 * opened font is closed whether or not the write succeeds.
 */
package com.bradania.bench.plot.render

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.scale.Strict
import com.bradania.bench.plot.scene.Color
import com.bradania.bench.plot.scene.Group
import com.bradania.bench.plot.scene.Line
import com.bradania.bench.plot.scene.LineCap
import com.bradania.bench.plot.scene.LineJoin
import com.bradania.bench.plot.scene.Marker
import com.bradania.bench.plot.scene.Node
import com.bradania.bench.plot.scene.Path
import com.bradania.bench.plot.scene.Rect
import com.bradania.bench.plot.scene.RectNode
import com.bradania.bench.plot.scene.Scene
import com.bradania.bench.plot.scene.Shape
import com.bradania.bench.plot.scene.ShapedSpan
import com.bradania.bench.plot.scene.Stroke
import com.bradania.bench.plot.scene.Text
import com.bradania.bench.plot.text.EmbeddingPermission
import com.bradania.bench.plot.text.FontFace
import com.bradania.bench.plot.text.FontLicense
import com.bradania.bench.plot.text.OpenedFont

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Collections
import java.util.HashMap
import java.util.IdentityHashMap
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap

import kotlin.math.abs

import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSBase
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSInteger
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSObject
import org.apache.pdfbox.cos.COSStream
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdfwriter.compress.CompressParameters
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.common.PDStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState

/**
 * PDF output: one page per scene, tagged sRGB, with the scene's text in embedded fonts.
 * Transparency is declared only when the scene's own colors ask for it.
 */
object PdfWriter {

    /**
     * Resource name under which the ICC-based colour space is registered, so the content stream
     * can select it by this name.
     */
    private val SRGB = COSName.getPDFName("sRGB")

    private const val PROFILE = "/com/bradania/bench/plot/color/sRGB-v2-magic.icc"
    /**
     * Read from the classpath once, on first use, and shared by every later write; a missing
     * resource throws on each access until it succeeds.
     */
    internal val profile: ByteArray by lazy {
        PdfWriter::class.java.getResourceAsStream(PROFILE)?.use { it.readBytes() }
            ?: throw IllegalStateException("$PROFILE is missing from the jar")
    }

    /**
     * Threshold in thousandths of an em: a pen drift smaller than one unit is left uncorrected in
     * the TJ array.
     */
    private const val SMALLEST_CORRECTION = 1.0

    private const val HEX = "0123456789ABCDEF"

    /**
     * Builds one page sized to the scene in points, embeds its fonts, writes the content, strips
     * filters, sets the ID and saves without compression. The ID is derived from the content, so
     * the same scene and options should give the same ID.
     */
    fun write(scene: Scene, options: PdfOptions = PdfOptions()): ByteArray {
        // Collected outside the document's `use` block so the `finally` below can close fonts even
        // when embedding or saving throws.
        val opened = ArrayList<OpenedFont>()
        try {
            val doc = PDDocument()
            doc.use { document ->
            document.version = 1.7f
            document.documentInformation.producer = options.producer
            scene.title?.let { document.documentInformation.title = it }

            val page = PDPage(PDRectangle(scene.widthPt.toFloat(), scene.heightPt.toFloat()))
            document.addPage(page)
            val resources = PDResources()
            page.resources = resources

            // One array object serves both as the page's colour space and as the transparency
            // group's CS.
            val sRGB = srgb(document)
            // The named sRGB colour space that the content stream selects with cs and CS.
            resources.cosObject.setItem(COSName.COLORSPACE,
                COSDictionary().apply { setItem(SRGB, sRGB) })

            // Transparent content gets an isolated sRGB transparency group on the page.
            if (scene.seeThrough()) {
                page.cosObject.setItem(COSName.GROUP, COSDictionary().apply {
                    setItem(COSName.TYPE, COSName.GROUP)
                    setItem(COSName.S, COSName.TRANSPARENCY)
                    setItem(COSName.CS, sRGB)
                    setBoolean(COSName.I, true)
                })
            }

            // Maps each face key to its embedded font; a face that may not be embedded fails in
            // `requireEmbeddable` before anything is opened for it.
            val fonts = scene.fonts.associate { face ->
                val permission = FontLicense.requireEmbeddable(face)
                val used = usedGlyphs(scene, face)
                val font = face.open().also(opened::add)
                // A face with no CFF table goes through PDFBox's TrueType path; otherwise the
                // outlines are written by `CffSubset`.
                face.key to if (font.cff == null) {
                    embedTrueType(document, resources, font, used, permission)
                } else {
                    embedCff(document, resources, face, font, used, permission)
                }
            }

            // Must run after every font is registered, because the content refers to fonts by
            // their resource names.
            val content = Content(scene, fonts, resources).write()
            page.setContents(PDStream(document, ByteArrayInputStream(content)))

            // Every stream is stored without filters, and the file ID is derived from the content.
            storePlain(document)
            document.document.trailer.setItem(COSName.ID, fileId(content, scene, options))

            val out = ByteArrayOutputStream()
            document.save(out, CompressParameters.NO_COMPRESSION)
            return out.toByteArray()
            }
        } finally {
            // Wherever the write stopped, the font files must not stay open.
            for (f in opened) f.close()
        }
    }

    /** A stream holding the given bytes as they are, with no filter. */
    private fun plainStream(document: PDDocument, bytes: ByteArray): COSStream =
        document.document.createCOSStream()
            .also { it.createRawOutputStream().use { o -> o.write(bytes) } }

    /**
     * True if the background or any colour on any node has alpha below full, which decides whether
     * the page gets a transparency group.
     */
    private fun Scene.seeThrough(): Boolean {
        var any = background?.isOpaque == false
        walk { n ->
            val colors = when (n) {
                is Group -> emptyList<Color>()
                is Line -> listOf(n.stroke.color)
                is RectNode -> listOfNotNull(n.fill, n.stroke?.color)
                is Shape -> listOfNotNull(n.fill, n.stroke?.color)
                is Marker -> listOfNotNull(n.fill, n.stroke?.color)
                is Text -> listOf(n.color)
            }
            if (colors.any { !it.isOpaque }) any = true
        }
        return any
    }

    private fun srgb(document: PDDocument): COSArray {
        val stream = plainStream(document, profile).apply {
            // Three components, with DeviceRGB as the fallback for readers that ignore the
            // profile.
            setInt(COSName.N, 3)
            setItem(COSName.ALTERNATE, COSName.DEVICERGB)
        }
        return COSArray().apply { add(COSName.ICCBASED); add(stream) }
    }

    /** Both halves are one digest of the content and the figure's fonts, size, title and producer. */
    private fun fileId(content: ByteArray, scene: Scene, options: PdfOptions): COSArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(content)
        for (face in scene.fonts) digest.update(face.key.encodeToByteArray())
        digest.update("${Num.pt(scene.widthPt)} ${Num.pt(scene.heightPt)} ${scene.title.orEmpty()} ${options.producer}"
            .encodeToByteArray())
        // The first 16 of the 32 SHA-256 bytes, used for both entries of the ID array.
        val id = digest.digest().copyOf(16)
        return COSArray().apply { add(COSString(id)); add(COSString(id)) }
    }

    /** Rewrite every reachable filtered stream as a plain, unfiltered one. */
    private fun storePlain(document: PDDocument) {
        // Identity-based, so that objects which refer back to each other, as pages and their
        // parent do, are visited once without looping.
        val seen: MutableSet<COSBase> = Collections.newSetFromMap(IdentityHashMap())
        fun visit(base: COSBase) {
            // An indirect reference is resolved to the object it points at before being checked.
            val b = if (base is COSObject) base.`object` else base
            if (b == null || !seen.add(b)) return
            when (b) {
                // Only arrays and dictionaries can reach a stream, and reading an indirect
                // object loads it, so this is the whole traversal.
                is COSArray -> b.forEach { visit(it) }
                is COSDictionary -> {
                    if (b is COSStream && b.containsKey(COSName.FILTER)) {
                        val raw = b.createInputStream().use { it.readBytes() }
                        // The decoded bytes are written back raw once the filter entry is gone, so
                        // the stream's data and its dictionary still agree.
                        b.removeItem(COSName.FILTER)
                        b.createRawOutputStream().use { it.write(raw) }
                    }
                    b.values.forEach { visit(it) }
                }
                else -> Unit
            }
        }
        // Starting from the trailer reaches the catalog, pages, resources and fonts.
        visit(document.document.trailer)
    }

    /** A glyph's advance in thousandths of an em. */
    private fun thousandths(font: OpenedFont, glyph: Int): Int =
        Math.round(font.advance(glyph) * (1000f / font.unitsPerEm))

    /**
     * Builds a sorted glyph-to-text map for one face, over every text span in the scene that uses
     * it; it drives both the subset and the ToUnicode map.
     */
    private fun usedGlyphs(scene: Scene, face: FontFace): SortedMap<Int, String> {
        val out = TreeMap<Int, String>()
        scene.walk { n ->
            if (n !is Text) return@walk
            for (span in n.spans) {
                if (span.face != face) continue
                // When code points and glyphs pair one to one, take them in order; otherwise
                // map each glyph back through the NFC text's code points, and leave glyphs
                // with no match empty.
                val cps = span.text.codePoints().toArray()
                // For example, "e" followed by a combining acute, shaped into one glyph, has two
                // code points for one glyph; its NFC form U+00E9 maps back to that glyph and gives
                // "é". A two-letter ligature glyph matches neither letter and is left empty.
                val map = if (cps.size == span.glyphs.size) cps.map { String(Character.toChars(it)) }
                    else Normalizer.normalize(span.text, Normalizer.Form.NFC).codePoints().toArray()
                        .let { nfc ->
                            val byGlyph = nfc.associateBy { face.glyph(it) }
                            span.glyphs.map { byGlyph[it]?.let { cp -> String(Character.toChars(cp)) } ?: "" }
                        }
                for ((g, s) in span.glyphs.zip(map)) {
                    // The first non-empty text found for a glyph wins; a later empty result never
                    // overwrites it.
                    if (out[g].isNullOrEmpty()) out[g] = s
                }
            }
        }
        return out
    }

    /** Embeds a TrueType face through PDFBox, as a subset when permitted, and registers it
     *  in the page's resources. */
    private fun embedTrueType(
        doc: PDDocument, resources: PDResources, opened: OpenedFont,
        used: SortedMap<Int, String>, permission: EmbeddingPermission,
    ): PdfFont {
        // Only the Subset permission produces a subset; any other permission that passed the check
        // embeds the whole font.
        val subset = permission == EmbeddingPermission.Subset
        val font = PDType0Font.load(doc, opened.font, subset)
        val map = HashMap<Int, Int>()
        if (subset) {
            font.addGlyphsToSubset(used.keys)
            font.subset()
            val df = font.descendantFont.cosObject
            // The subset's CIDToGIDMap is read as two-byte big-endian entries; entry g gives the
            // new glyph id for original glyph g.
            val c2g = df.getCOSStream(COSName.CID_TO_GID_MAP).createInputStream()
                .use { it.readBytes() }
            for (g in used.keys) map[g] = ((c2g[2 * g].toInt() and 0xff) shl 8) or (c2g[2 * g + 1].toInt() and 0xff)
            // After the table is read, CIDs are set equal to new glyph ids, so the content stream
            // writes new ids directly through `PdfFont.code`.
            df.setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY)
            // Widths are keyed by the new id but measured on the original glyph, whose advance is
            // the same.
            df.setItem(COSName.W, widths(opened, used.keys.associate { map.getValue(it) to it }.toSortedMap()))
            // The CIDSet no longer matches once CIDs are renumbered, so it is dropped.
            df.getCOSDictionary(COSName.FONT_DESC).removeItem(COSName.CID_SET)
        }

        val toU = TreeMap<Int, String>()
        // Without a subset the map is empty and each glyph keeps its own id as its code.
        for ((g, s) in used) toU[map[g] ?: g] = s
        font.cosObject.setItem(COSName.TO_UNICODE,
            plainStream(doc, toUnicode(toU).toByteArray(Charsets.ISO_8859_1)))

        return PdfFont(resources.add(font).name, opened, map)
    }

    /** A /W array giving each code its own one-entry width list, in thousandths of an em. */
    private fun widths(opened: OpenedFont, glyphs: SortedMap<Int, Int>): COSArray =
        COSArray().apply { for ((code, g) in glyphs) { add(COSInteger.get(code.toLong())); add(COSArray().apply { add(COSInteger.get(thousandths(opened, g).toLong())) }) } }

    /**
     * Hand-builds a Type0 font with an Identity-H encoding over a CIDFontType0 whose FontFile3
     * holds the CFF subset, and registers it in the page's font resources.
     */
    private fun embedCff(
        doc: PDDocument, resources: PDResources, face: FontFace, opened: OpenedFont,
        used: SortedMap<Int, String>, permission: EmbeddingPermission,
    ): PdfFont {
        // CFF outlines are only ever written as a subset, so whole-font embedding is refused.
        if (permission != EmbeddingPermission.Subset) {
            fail(PlotException.Reason.FontEmbeddingNotPermitted,
                "${face.family} (${face.style.label}) may only be embedded whole, which this font's format " +
                    "does not allow here. Choose another font for this figure.")
        }
        // Glyph 0 always comes first.
        val glyphs = (listOf(0) + used.keys).distinct()
            .map { CffSubset.Glyph(it, opened.advance(it), opened.outline(it)) }

        // Six letters from a digest of the glyph set, so the same glyphs always give the same tag.
        val tag = subsetTag(used.keys)
        // Only letters, digits and hyphens survive, so a family "Noto Sans" becomes "NotoSans".
        val name = "$tag+" + (face.info.postScriptName ?: face.family)
            .filter { it.isLetterOrDigit() || it == '-' }

        fun cos(type: String, fill: COSDictionary.() -> Unit): COSDictionary {
            fun name(v: String) = COSName.getPDFName(v)
            fun dict(type: String, fill: COSDictionary.() -> Unit) =
                COSDictionary().also { d -> d.setItem(COSName.TYPE, name(type)); d.fill() }
            return dict(type, fill)
        }
        // Scale from font units to the 1000-unit glyph space the descriptor's metrics use.
        val s = 1000.0 / opened.unitsPerEm
        val descriptor = cos("FontDescriptor") {
            setName(COSName.FONT_NAME, name)
            setInt(COSName.FLAGS, 4)                                  // Symbolic
            setItem(COSName.FONT_BBOX, COSArray().apply {
                // The bounding box is the union of all non-empty outline bounds; if there are
                // none, every entry becomes 0.
                val b = glyphs.mapNotNull { it.outline?.bounds2D }.filter { !it.isEmpty }
                for (v in listOf(b.minOfOrNull { it.minX }, b.minOfOrNull { it.minY },
                    b.maxOfOrNull { it.maxX }, b.maxOfOrNull { it.maxY }))
                    add(COSInteger.get(Math.round((v ?: 0.0) * s)))
            })
            setInt(COSName.ITALIC_ANGLE, 0)
            setInt(COSName.ASCENT, Math.round(face.info.ascent * s).toInt())
            // Rounded first, then negated.
            setInt(COSName.DESCENT, -Math.round(face.info.descent * s).toInt())
            setInt(COSName.CAP_HEIGHT, Math.round(face.info.capHeight * s).toInt())
            setInt(COSName.STEM_V, if (face.style.bold) 140 else 80)
            setItem(COSName.FONT_FILE3,
                plainStream(doc, CffSubset.write(name, opened.unitsPerEm, glyphs)).apply {
                    setName(COSName.SUBTYPE, "CIDFontType0C")
                })
        }
        val descendant = cos("Font") {
            setName(COSName.SUBTYPE, "CIDFontType0")
            setName(COSName.BASE_FONT, name)
            setItem(COSName.CIDSYSTEMINFO, COSDictionary().apply {
                setString(COSName.REGISTRY, "Adobe"); setString(COSName.ORDERING, "Identity"); setInt(COSName.SUPPLEMENT, 0)
            })
            // Width used for any CID missing from /W, such as glyph 0 when no text uses it.
            setInt(COSName.DW, 1000)
            // CIDs are the original glyph ids here, so each code maps to itself.
            setItem(COSName.W, widths(opened, used.keys.associateWith { it }.toSortedMap()))
            setItem(COSName.FONT_DESC, descriptor)
        }
        val font = cos("Font") {
            setName(COSName.SUBTYPE, "Type0")
            setName(COSName.BASE_FONT, "$name-Identity-H")
            setName(COSName.ENCODING, "Identity-H")
            setItem(COSName.DESCENDANT_FONTS, COSArray().apply { add(descendant) })
            setItem(COSName.TO_UNICODE,
                plainStream(doc, toUnicode(used).toByteArray(Charsets.ISO_8859_1)))
        }

        // Registered straight into the resources' /Font dictionary under a fresh S-name.
        val res = resources.cosObject.getCOSDictionary(COSName.FONT)
            ?: COSDictionary().also { resources.cosObject.setItem(COSName.FONT, it) }
        // Counts every entry already in /Font, TrueType fonts included; with two entries already
        // present the new font is named S3.
        val usage = "S${res.size() + 1}"
        res.setItem(COSName.getPDFName(usage), font)
        return PdfFont(usage, opened, emptyMap())
    }

    private fun subsetTag(glyphs: Set<Int>): String {
        val d = MessageDigest.getInstance("SHA-256")
            .digest(glyphs.joinToString(",").encodeToByteArray())
        // Each of the first six digest bytes, read as 0 to 255, picks a letter by its value mod
        // 26; a byte of 65 gives 'N'.
        return (0 until 6).map { ('A' + (d[it].toInt() and 0xff) % 26) }.joinToString("")
    }

    /**
     * Builds a ToUnicode CMap with a two-byte code space and one bfchar line per code.
     */
    private fun toUnicode(used: SortedMap<Int, String>): String = buildString {
        append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
        append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
        append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
        append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n")
        // A glyph nothing maps onto copies as nothing, rather than as a wrong character.
        for (c in used.entries.filter { it.value.isNotEmpty() }.chunked(100)) {
            // Each beginbfchar block holds at most 100 entries, the limit the CMap format sets.
            append("${c.size} beginbfchar\n")
            // The text is written as UTF-16 units, four hex digits each, so a character outside
            // the BMP becomes a surrogate pair of two groups.
            for ((g, s) in c) append("<%04X> <%s>\n".format(Locale.ROOT, g,
                s.map { "%04X".format(Locale.ROOT, it.code) }.joinToString("")))
            append("endbfchar\n")
        }
        append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n")
    }

    /** An embedded font as the content stream uses it: its resource name and glyph codes. */
    private class PdfFont(
        val name: String,
        private val font: OpenedFont,
        /** gid to CID. Empty for a CFF font, whose CIDs are its gids. */
        private val codes: Map<Int, Int>,
    ) {
        /**
         * Falls back to the glyph itself when no renumbering is recorded.
         */
        fun code(glyph: Int): Int = codes[glyph] ?: glyph

        /**
         * Measured on the original glyph id, not the code.
         */
        fun width(glyph: Int): Int = thousandths(font, glyph)
    }

    /** Builds the page's content stream. */
    private class Content(
        private val scene: Scene,
        private val fonts: Map<String, PdfFont>,
        private val resources: PDResources,
    ) {
        /**
         * Operators accumulate as text and are encoded once at the end.
         */
        private val out = StringBuilder()

        // Cached per (fillAlpha, strokeAlpha).
        private val alphas = HashMap<Pair<Int, Int>, String>()

        /**
         * Sets up the colour spaces, paints the optional background, then walks the node tree in
         * document order.
         */
        fun write(): ByteArray {
        // Miter limit 4, and sRGB for both fill and stroke.
        out.append("4 M\n/${SRGB.name} cs /${SRGB.name} CS\n")
        // The background, if any, fills the whole page.
        scene.background?.let { paint(Path.rect(0.0, 0.0, scene.widthPt, scene.heightPt), it, null) }
        node(scene.root)
        // Every operator and number written here is ASCII, so ISO 8859-1 keeps it byte for byte.
        return out.toString().toByteArray(Charsets.ISO_8859_1)
        }

        private fun x(v: Double) = Num.pt(v)
        /**
         * Scene y grows downward and PDF y upward, so y is flipped against the page height; at
         * height 100, scene y 10 becomes 90.
         */
        private fun y(v: Double) = Num.pt(scene.heightPt - v)

        private fun node(n: Node): Unit = when (n) {
            is Group -> if (n.clip == null) n.children.forEach(::node) else {
                // Clipping applies inside a q/Q pair and ends at the Q after the children.
                out.append("q\n"); rect(n.clip); out.append("W n\n")
                n.children.forEach(::node); out.append("Q\n")
                Unit
            }
            is Line -> paint(Path.polyline(listOf(n.x1 to n.y1, n.x2 to n.y2)), null, n.stroke)
            is RectNode -> { begin(n.fill, n.stroke); rect(n.rect); end(n.fill, n.stroke) }
            is Shape -> paint(n.path, n.fill, n.stroke)
            is Marker -> paint(n.toPath(), n.fill, n.stroke)
            is Text -> text(n)
        }

        /**
         * Emits one path, with its state saved and restored around it so colours, alpha and line
         * settings do not leak to later nodes.
         */
        private fun paint(p: Path, fill: Color?, stroke: Stroke?) {
            begin(fill, stroke)
            for (s in p.segments) when (s) {
                is Path.MoveTo -> out.append("${x(s.x)} ${y(s.y)} m\n")
                is Path.LineTo -> out.append("${x(s.x)} ${y(s.y)} l\n")
                is Path.CubicTo ->
                    out.append("${x(s.x1)} ${y(s.y1)} ${x(s.x2)} ${y(s.y2)} ${x(s.x)} ${y(s.y)} c\n")
                // The object itself, not a type check: Close carries no coordinates.
                Path.Close -> out.append("h\n")
            }
            end(fill, stroke)
        }

        private fun rect(r: Rect) {
            // After flipping, the scene's bottom edge is the lower-left corner that re expects; a
            // bottom of 30 and height 20 on a page 100 high gives a rectangle from 70 to 90.
            out.append("${x(r.x)} ${y(r.bottom)} ${Num.pt(r.width)} ${Num.pt(r.height)} re\n")
        }

        private fun begin(fill: Color?, stroke: Stroke?) {
            // Paired with the Q written by `end`.
            out.append("q\n")
            alpha(fill?.alpha ?: 255, stroke?.color?.alpha ?: 255)
            fill?.let { out.append("${rgb(it)} sc\n") }
            stroke?.let {
                out.append("${rgb(it.color)} SC ${Num.pt(it.widthPt)} w")
                // Butt and Miter are the PDF defaults, so only other values are written.
                if (it.cap != LineCap.Butt) out.append(if (it.cap == LineCap.Round) " 1 J" else " 2 J")
                if (it.join != LineJoin.Miter) out.append(if (it.join == LineJoin.Round) " 1 j" else " 2 j")
                // The dash phase is always 0.
                it.dash?.let { d -> out.append(" [${d.joinToString(" ") { v -> Num.pt(v) }}] 0 d") }
                out.append('\n')
            }
        }

        private fun end(fill: Color?, stroke: Stroke?) {
            // B fills with the nonzero rule and then strokes, f only fills, S only strokes; a node
            // with neither fill nor stroke also gets S.
            out.append(if (fill != null && stroke != null) "B" else if (fill != null) "f" else "S")
            out.append("\nQ\n")
        }

        /**
         * Each 0 to 255 channel becomes a fraction, so 255 gives 1.
         */
        private fun rgb(c: Color) = "${Num.unit(c.red / 255.0)} ${Num.unit(c.green / 255.0)} ${Num.unit(c.blue / 255.0)}"

        /**
         * Fully opaque drawing writes no gs; any other pair of alphas gets one shared ExtGState
         * resource per distinct pair.
         */
        private fun alpha(fill: Int, stroke: Int) {
            if (fill == 255 && stroke == 255) return
            val name = alphas.getOrPut(fill to stroke) {
                PDExtendedGraphicsState().also {
                    it.nonStrokingAlphaConstant = fill / 255f
                    it.strokingAlphaConstant = stroke / 255f
                }.let { resources.add(it).name }
            }
            out.append("/$name gs\n")
        }

        /**
         * Writes one text object; each span gets its own font, size and matrix, placed along the
         * rotated baseline.
         */
        private fun text(t: Text) {
            out.append("q\n")
            // Text is only filled, so its stroke alpha stays full.
            alpha(t.color.alpha, 255)
            out.append("BT\n${rgb(t.color)} sc\n")
            val theta = Math.toRadians(t.rotationDeg)
            // For example, at -90 degrees c is 0 and s is -1, the matrix becomes 0 1 -1 0, and the
            // text runs up the page.
            val (c, s) = when (t.rotationDeg) {
                0.0 -> 1.0 to 0.0
                // Exact values at -90 degrees rather than whatever sin and cos round to.
                -90.0 -> 0.0 to -1.0
                else -> Strict.cos(theta) to Strict.sin(theta)
            }
            // Distance along the baseline, in points, from the text's anchor to the current span.
            var along = t.startOffset
            for (span in t.spans) {
                val f = fonts.getValue(span.face.key)
                // The rise moves the span across the baseline, rotated with it.
                val px = t.x + along * c + span.risePt * s
                val py = t.y + along * s - span.risePt * c
                // Font size goes in Tf; the matrix below carries only rotation and position.
                out.append("/${f.name} ${Num.pt(span.sizePt)} Tf\n")
                // The text matrix is set afresh for every span.
                out.append("${Num.unit(c)} ${Num.unit(-s)} ${Num.unit(s)} ${Num.unit(c)} " +
                    "${x(px)} ${y(py)} Tm\n")
                out.append(glyphs(span, f)).append(" TJ\n")
                // The next span starts where this one's shaped advance ends.
                along += span.advance
            }
            out.append("ET\nQ\n")
        }

        /** The span as one TJ array of four-digit hex codes, with a position correction
         *  wherever the pen drifts one unit or more from the shaped offset. */
        private fun glyphs(span: ShapedSpan, font: PdfFont): String = buildString {
            append('[')
            var open = false
            var shown = 0.0
            for ((i, id) in span.glyphs.withIndex()) {
                // The target pen position in thousandths of an em; an offset of 6 points at size
                // 10 is 600.
                val wanted = span.xOffsets[i] / span.sizePt * 1000
                // Corrections are rounded to hundredths.
                val diff = Math.round((shown - wanted) * 100).toDouble() / 100.0
                // For example, after a 556-wide glyph with 600 wanted, diff is -44; the -44 in the
                // array moves the next glyph 44 thousandths to the right, and shown becomes 600.
                if (abs(diff) >= SMALLEST_CORRECTION) {
                    if (open) append('>'); open = false
                    // A number ends the current hex string, and the next glyph opens a new one.
                    append(Num.pt(diff)); shown -= diff
                }
                if (!open) append('<')
                open = true
                // Codes are written as exactly four hex digits, the two-byte form the Identity
                // encoding expects.
                val code = font.code(id)
                append(HEX[code shr 12 and 0xf])
                append(HEX[code shr 8 and 0xf])
                append(HEX[code shr 4 and 0xf])
                append(HEX[code and 0xf])
                // Advances the tracked pen by the glyph's own width, which the TJ operator also
                // adds.
                shown += font.width(id)
            }
            if (open) append('>')
            append(']')
        }
    }
}
