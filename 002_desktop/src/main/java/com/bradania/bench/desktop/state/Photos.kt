package com.bradania.bench.desktop.state

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.InvalidPathException
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Recognises photo attachment lines in a note — a line that is only a
 * markdown image pointing into the photo folder — and reads those photos
 * from disk.
 */
object Photos {
    const val FOLDER = "photos"

    // Longest side, in pixels, a photo is read at by default.
    const val LONGEST = 1280

    // A line holding only `![alt](../photos/name)`, the target optionally
    // wrapped in angle brackets.
    private val LINE = Regex("""[ \t]*!\[(.*)]\(<?\.\./$FOLDER/([^/\\<>]+?)>?\)[ \t]*""")

    // A plain .jpg, .jpeg or .png file name without path separators, drive
    // colons or control characters.
    private val NAME = Regex("""[^/\\:\u0000-\u001f]+\.(?:jpe?g|png)""", RegexOption.IGNORE_CASE)

    private val ESCAPE = Regex("%([0-9A-Fa-f]{2})")

    /** One attachment line: the caption, and which file it asks for. */
    data class Line(val alt: String, val name: String)

    fun of(line: String): Line? {
        val match = LINE.matchEntire(line) ?: return null
        val name = unescaped(match.groupValues[2])
        // Checked after unescaping, so an escaped separator such as %2F still fails the name rule.
        if (!NAME.matches(name)) return null
        return Line(match.groupValues[1], name)
    }

    // Decodes %XX escapes as bytes and reads the result back as UTF-8, so
    // escaped multi-byte characters come out whole.
    private fun unescaped(written: String): String {
        if ('%' !in written) return written
        val bytes = ByteArrayOutputStream()
        var at = 0
        for (escaped in ESCAPE.findAll(written)) {
            // Literal text goes in as UTF-8 bytes so it joins the escaped bytes: "caf%C3%A9.jpg"
            // becomes "café.jpg".
            bytes.writeBytes(written.substring(at, escaped.range.first).toByteArray())
            bytes.write(escaped.groupValues[1].toInt(16))
            at = escaped.range.last + 1
        }
        bytes.writeBytes(written.substring(at).toByteArray())
        // Malformed UTF-8 turns into replacement characters rather than failing.
        return bytes.toByteArray().decodeToString()
    }

    /**
     * Where [name] lives in the photo folder under [root], or null when it
     * is not a valid path or would not sit directly in that folder.
     */
    fun file(root: Path, name: String): Path? = try {
        val folder = root.resolve(FOLDER)
        val file = folder.resolve(name)
        // Rejects names like ".." or ".", which sit under the folder but normalise to another
        // path.
        if (file.parent == folder && file.normalize() == file) file else null
    } catch (_: InvalidPathException) {
        null
    }

    /**
     * Reads [file] scaled so its longer side is at most [longest] pixels.
     * Null when no reader takes the file or reading it fails.
     *
     * Subsamples while decoding so large photos are never loaded at full
     * size, then scales the rest of the way.
     */
    fun read(file: Path, longest: Int = LONGEST): BufferedImage? = try {
        ImageIO.createImageInputStream(file.toFile()).use { stream ->
            // No stream or no reader for the format: nothing to show.
            val reader = stream?.let { ImageIO.getImageReaders(it).asSequence().firstOrNull() }
                ?: return null
            try {
                reader.setInput(stream, true, true)
                // Integer division keeps the subsampled longer side at or above longest. For
                // example, 5000×3000 at 1280 gives step 3, decoding 1667×1000, which fitted brings
                // to 1280×768.
                val step = max(1, max(reader.getWidth(0), reader.getHeight(0)) / longest)
                val read = reader.defaultReadParam.apply { setSourceSubsampling(step, step, 0, 0) }
                fitted(reader.read(0, read), longest)
            } finally {
                reader.dispose()
            }
        }
    } catch (_: Exception) {
        // Any decoding or I/O failure gives null, which the watcher shows as Unreadable.
        null
    }

    // Scales down so the longer side is at most [longest], never up, into a
    // new ARGB image so transparency is kept.
    private fun fitted(image: BufferedImage, longest: Int): BufferedImage {
        val ratio = min(1.0, longest.toDouble() / max(image.width, image.height))
        // Keeps very thin images at least one pixel wide. 10000×1 would otherwise round to 1280×0.
        val width = max(1, (image.width * ratio).roundToInt())
        val height = max(1, (image.height * ratio).roundToInt())
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        with(out.createGraphics()) {
            try {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                drawImage(image, 0, 0, width, height, null)
            } finally {
                dispose()
            }
        }
        return out
    }
}
