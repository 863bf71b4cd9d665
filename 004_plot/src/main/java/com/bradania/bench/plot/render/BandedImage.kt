package com.bradania.bench.plot.render

import com.bradania.bench.plot.scene.Scene
import java.awt.Image
import java.awt.Point
import java.awt.Rectangle
import java.awt.Transparency
import java.awt.color.ColorSpace
import java.awt.image.ColorModel
import java.awt.image.ComponentColorModel
import java.awt.image.DataBuffer
import java.awt.image.DataBufferByte
import java.awt.image.PixelInterleavedSampleModel
import java.awt.image.Raster
import java.awt.image.RenderedImage
import java.awt.image.SampleModel
import java.awt.image.WritableRaster
import java.util.Vector
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * A [RenderedImage] that draws its scene a band of rows at a time, so only one
 * band's pixels are held at once.
 *
 * Each band is drawn with up to 16 extra rows above and below it, so marks that
 * cross a band's edge are drawn whole; only the band's own rows are kept.
 */
internal class BandedImage(
    private val scene: Scene,
    private val scale: Double,
    private val widthPx: Int,
    private val heightPx: Int,
    private val bandRows: Int,
) : RenderedImage {

    // Opaque 8-bit sRGB; the alpha Skia draws is dropped.
    private val model = ComponentColorModel(
        ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
        Transparency.OPAQUE, DataBuffer.TYPE_BYTE,
    )
    /**
     * Every band uses this full-band layout, a short last band included: 3 bytes per pixel, in R,
     * G, B order.
     */
    private val bandSamples = PixelInterleavedSampleModel(
        DataBuffer.TYPE_BYTE, widthPx, bandRows, 3, widthPx * 3, intArrayOf(0, 1, 2),
    )

    /**
     * Only the most recently rendered band is cached; asking for any other band renders it again.
     */
    private var band = -1
    private var bandRaster: WritableRaster? = null

    /** Renders band [index] on white, or returns it if it is the one last rendered. */
    private fun band(index: Int): WritableRaster {
        bandRaster?.let { if (band == index) return it }
        val top = index * bandRows
        // The last band may be short: with heightPx 1000 and bandRows 256, band 3 starts at 768
        // and has 232 rows.
        val rows = minOf(bandRows, heightPx - top)
        // The margins are clipped at the image's top and bottom edges, so band 0 has none above.
        val above = minOf(top, RasterWriter.SPARE_ROWS)
        val below = minOf(heightPx - top - rows, RasterWriter.SPARE_ROWS)
        // Sized for a full band, as the band sample model is.
        val buffer = ByteArray(widthPx * bandRows * 3)
        Bitmap().use { painted ->
            val info = ImageInfo(widthPx, above + rows + below, ColorType.RGBA_8888, ColorAlphaType.PREMUL)
            check(painted.allocPixels(info)) {
                "no memory for ${info.width} × ${info.height} pixels"
            }
            Canvas(painted).use { painted ->
                painted.clear(0xFFFFFFFF.toInt())
                // The translate comes before the scale, so the offset is in pixels, not scene
                // units.
                painted.translate(0f, -(top - above).toFloat())
                painted.scale(scale.toFloat(), scale.toFloat())
                SkiaRenderer.draw(scene, painted)
            }
            // Only this band's own rows are read back
            val keep = ImageInfo(widthPx, rows, ColorType.RGBA_8888, ColorAlphaType.PREMUL)
            // Starting at row `above` skips the top margin; the bottom margin lies past the rows
            // read.
            val pixels = painted.readPixels(keep, widthPx * 4, 0, above)
                ?: error("Skia gave no pixels")
            var slot = 0
            // The canvas was cleared to opaque white, so the alpha is dropped and the
            // premultiplied RGB is kept as is.
            for (source in pixels.indices step 4) {
                buffer[slot++] = pixels[source]
                buffer[slot++] = pixels[source + 1]
                buffer[slot++] = pixels[source + 2]
            }
        }
        // The origin (0, top) puts the raster in image coordinates, which the createChild calls in
        // getData rely on.
        return Raster.createWritableRaster(
            bandSamples,
            DataBufferByte(buffer, buffer.size),
            Point(0, top),
        ).also {
            band = index
            bandRaster = it
        }
    }

    override fun getData(rect: Rectangle): Raster {
        val area = rect.intersection(Rectangle(0, 0, widthPx, heightPx))
        val first = area.y / bandRows
        // This is the band holding the area's last row, y + height - 1.
        val last = (area.y + area.height - 1) / bandRows
        // Within one band, a view of that band; otherwise the parts of each band are copied together.
        if (first == last) {
            return band(first).createChild(
                area.x, area.y, area.width, area.height, area.x, area.y, null,
            )
        }
        // The area spans bands, and only one band stays cached, so each band's rows are copied
        // here.
        val assembled = Raster.createWritableRaster(
            PixelInterleavedSampleModel(
                DataBuffer.TYPE_BYTE, area.width, area.height, 3, area.width * 3, intArrayOf(0, 1, 2),
            ),
            Point(area.x, area.y),
        )
        for (index in first..last) {
            val part = area.intersection(Rectangle(0, index * bandRows, widthPx, bandRows))
            assembled.setRect(band(index).createChild(part.x, part.y, part.width, part.height, part.x, part.y, null))
        }
        return assembled
    }

    // Fills the given raster, or a new full-size one, from the bands it covers.
    override fun copyData(raster: WritableRaster?): WritableRaster {
        // Without a given raster, the whole image is filled.
        val copy = raster ?: Raster.createWritableRaster(
            sampleModel.createCompatibleSampleModel(widthPx, heightPx), Point(0, 0),
        )
        val area = copy.bounds
        copy.setRect(getData(area))
        return copy
    }

    override fun getData(): Raster = getData(Rectangle(0, 0, widthPx, heightPx))

    /**
     * There is one tile column, so tileX is ignored.
     */
    override fun getTile(tileX: Int, tileY: Int): Raster = band(tileY)

    // Tiles are full-width bands of rows.
    override fun getNumXTiles(): Int = 1
    /**
     * Ceiling division: 1000 rows in 256-row bands gives 4 tiles.
     */
    override fun getNumYTiles(): Int = (heightPx + bandRows - 1) / bandRows
    override fun getMinTileX(): Int = 0
    override fun getMinTileY(): Int = 0
    override fun getTileWidth(): Int = widthPx
    override fun getTileHeight(): Int = bandRows
    override fun getTileGridXOffset(): Int = 0
    override fun getTileGridYOffset(): Int = 0

    override fun getSources(): Vector<RenderedImage>? = null

    override fun getProperty(name: String?): Any = Image.UndefinedProperty
    override fun getPropertyNames(): Array<String>? = null

    override fun getColorModel(): ColorModel = model
    override fun getSampleModel(): SampleModel = bandSamples

    override fun getWidth(): Int = widthPx
    override fun getHeight(): Int = heightPx
    override fun getMinX(): Int = 0
    override fun getMinY(): Int = 0
}
