package com.bradania.bench.plot.render

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.scene.Scene

import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.OutputStream

import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.ImageWriteParam
import javax.imageio.ImageWriter
import javax.imageio.metadata.IIOMetadata
import javax.imageio.metadata.IIOMetadataNode
import javax.imageio.plugins.tiff.BaselineTIFFTagSet
import javax.imageio.plugins.tiff.TIFFDirectory
import javax.imageio.plugins.tiff.TIFFField
import javax.imageio.plugins.tiff.TIFFTag

import kotlin.math.max

/**
 * Writes a [Scene] as PNG or TIFF at the given DPI.
 *
 * The image is composed in horizontal bands and handed to the writer band by band,
 * so peak memory tracks the band, not the picture.
 */
object RasterWriter {
    /** Scanlines composed at a time. */
    const val BAND_ROWS = 256

    /**
     * Rows of head room rendered past each band's edges, which are then cropped to the
     * band's own exact range.
     */
    const val SPARE_ROWS = 16

    /** The longest side a raster will be drawn at. */
    private const val MAX_SIDE_PX = 40_000

    fun writePng(scene: Scene, dpi: Int, out: OutputStream) = writePng(image(scene, dpi), dpi, out)

    fun writeTiff(scene: Scene, dpi: Int, out: OutputStream) = writeTiff(image(scene, dpi), dpi, out)

    /**
     * The scene as a whole picture: this composes the same bands as [writePng] and
     * copies them into one array.
     */
    fun toImage(scene: Scene, dpi: Int): BufferedImage {
        val banded = image(scene, dpi)
        val whole = BufferedImage(banded.width, banded.height, BufferedImage.TYPE_INT_RGB)
        // The picture is copied one row at a time, three samples per pixel.
        val row = IntArray(banded.width * 3)
        for (y in 0 until banded.height) {
            banded.getData(Rectangle(0, y, banded.width, 1)).getPixels(0, y, banded.width, 1, row)
            whole.raster.setPixels(0, y, banded.width, 1, row)
        }
        return whole
    }

    internal fun image(scene: Scene, dpi: Int, bandRows: Int = BAND_ROWS): BandedImage {
        if (dpi !in 36..4800) fail(PlotException.Reason.InvalidSpec, "a picture of $dpi dpi cannot be written")
        // A point is 1/72 inch, so 300 dpi gives a scale of about 4.1667, and a 595 pt side
        // becomes 2479 px.
        val scale = dpi / 72.0
        // A scene that rounds to zero width or height is still drawn at least one pixel across.
        val widthPx = max(1, Math.round(scene.widthPt * scale).toInt())
        val heightPx = max(1, Math.round(scene.heightPt * scale).toInt())
        // Sizes are checked before anything is composed, so an oversized request fails without
        // allocating bands.
        if (widthPx > MAX_SIDE_PX || heightPx > MAX_SIDE_PX) {
            fail(PlotException.Reason.RasterTooLarge,
                "$widthPx × $heightPx pixels are too many; choose a lower dpi ($dpi now)")
        }
        // Text is turned into paths before drawing.
        return BandedImage(GlyphOutlines.outlined(scene), scale, widthPx, heightPx, bandRows)
    }

    /** PNG carrying [dpi] in its pHYs chunk. */
    private fun writePng(image: BandedImage, dpi: Int, out: OutputStream) {
        val writer = ImageIO.getImageWritersByFormatName("png").next()
        writer.writing(image, out) { param ->
            val meta = writer.getDefaultImageMetadata(ImageTypeSpecifier(image), param)
            // The pHYs node is added to the native PNG tree and merged back through setFromTree.
            val root = meta.getAsTree("javax_imageio_png_1.0") as IIOMetadataNode
            // pHYs carries pixels per metre, which is what "300 dpi" means.
            val perMetre = Math.round(dpi / 0.0254).toString()
            root.appendChild(IIOMetadataNode("pHYs").apply {
                setAttribute("pixelsPerUnitXAxis", perMetre)
                setAttribute("pixelsPerUnitYAxis", perMetre)
                setAttribute("unitSpecifier", "meter")
            })
            meta.setFromTree("javax_imageio_png_1.0", root)
            meta
        }
    }

    /** LZW-compressed TIFF through the JDK's own writer, carrying [dpi] as its resolution. */
    private fun writeTiff(image: BandedImage, dpi: Int, out: OutputStream) {
        val writer = ImageIO.getImageWritersByFormatName("tiff").asSequence()
            .first { it.javaClass.name.startsWith("com.sun.imageio.") }
        writer.writing(image, out) { param ->
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionType = "LZW"
            val directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(ImageTypeSpecifier(image), param))
            val tags = BaselineTIFFTagSet.getInstance()
            // A TIFF rational is a numerator and denominator pair, so 300 dpi is stored as 300/1.
            fun rational(v: Long) = arrayOf(longArrayOf(v, 1))
            directory.addTIFFField(TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION),
                TIFFTag.TIFF_RATIONAL, 1, rational(dpi.toLong())))
            directory.addTIFFField(TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION),
                TIFFTag.TIFF_RATIONAL, 1, rational(dpi.toLong())))
            // TIFF_SHORT values are given as chars, which hold an unsigned 16-bit value.
            directory.addTIFFField(TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT),
                TIFFTag.TIFF_SHORT, 1, charArrayOf(BaselineTIFFTagSet.RESOLUTION_UNIT_INCH.toChar())))
            directory.asMetadata
        }
    }

    /** Writes [image]; the stream is closed and the writer disposed even when writing fails. */
    private fun ImageWriter.writing(
        image: BandedImage,
        out: OutputStream,
        metadata: (ImageWriteParam) -> IIOMetadata,
    ) {
        try {
            ImageIO.createImageOutputStream(out).use { stream ->
                output = stream
                val param = defaultWriteParam
                val meta = metadata(param)
                // No stream metadata is written, only the image metadata built by the caller's
                // lambda.
                write(null, IIOImage(image, null, meta), param)
            }
        } finally {
            // Dispose runs even if opening the stream or building the metadata fails.
            dispose()
        }
    }
}
