/*
 * Finds an installed font file for a family and style by looking up candidate file names in a
 * fixed table, then searching the given directories in order. For each candidate file that exists
 * and can be read, it parses every font inside it and keeps the first whose family and subfamily
 * fit the request. The match becomes a FontFace that carries the path, the full file bytes and the
 * index of the font within the file. forThisMachine builds the directory list from the operating
 * system name.
 */
package com.bradania.bench.plot.text

import com.bradania.bench.plot.PlotException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds installed font files for a family and style in the machine's usual font directories.
 */
class SystemFontLocator(private val directories: List<Path>) {
    fun find(family: String, style: FontStyle): FontFace? {
        // Pairs missing from FILES return null without any disk access.
        val files = FILES[family to style] ?: return null
        return firstIn(files, { it.family == family && it.subfamily in SUBFAMILIES.getValue(style) }) {
            file, bytes, index -> FontFace(family, style, FontOrigin.System, file, bytes, index)
        }
    }

    internal fun firstIn(
        files: List<String>, fits: (SfntInfo) -> Boolean,
        make: (String, ByteArray, Int) -> FontFace,
    ): FontFace? {
        // Directory order outranks file-name order: every candidate name is tried in the first
        // directory before the next directory is searched.
        for (directory in directories)
            for (name in files) {
                // Paths that are missing or are not regular files are skipped.
                val file = directory.resolve(name).takeIf(Files::isRegularFile) ?: continue
                val bytes = try {
                    Files.readAllBytes(file)
                } catch (e: IOException) {
                    // A file that cannot be read is skipped instead of ending the search.
                    continue
                }
                // A single font file holds one font and a collection holds several, so each index
                // is tried until one fits; a parse error marks the whole file as unusable and it
                // is skipped.
                val index = try {
                    (0 until SfntReader.fontCount(bytes)).firstOrNull { fits(SfntReader.read(bytes, it)) }
                } catch (e: PlotException) {
                    null
                } ?: continue
                return make(file.toString(), bytes, index)
            }
        return null
    }

    companion object {
        /**
         * Subfamily names accepted for each style; the italic styles also accept their Oblique
         * forms.
         */
        private val SUBFAMILIES = mapOf(
            FontStyle.Regular to setOf("Regular"),
            FontStyle.Bold to setOf("Bold"),
            FontStyle.Italic to setOf("Italic", "Oblique"),
            FontStyle.BoldItalic to setOf("Bold Italic", "Bold Oblique"),
        )
        private val FILES = buildMap<Pair<String, FontStyle>, List<String>> {
            put("Arial" to FontStyle.Regular, listOf("Arial.ttf", "arial.ttf"))
            put("Arial" to FontStyle.Bold, listOf("Arial Bold.ttf", "arialbd.ttf", "Arial_Bold.ttf"))
            put("Arial" to FontStyle.Italic, listOf("Arial Italic.ttf", "ariali.ttf", "Arial_Italic.ttf"))
            put(
                "Arial" to FontStyle.BoldItalic,
                listOf("Arial Bold Italic.ttf", "arialbi.ttf", "Arial_Bold_Italic.ttf"),
            )
            // Every Helvetica style points to the same collection, so the subfamily check in find
            // selects the right font inside it.
            FontStyle.entries.forEach { put("Helvetica" to it, listOf("Helvetica.ttc")) }
        }

        fun forThisMachine(): SystemFontLocator {
            // Any name that starts with neither "mac" nor "windows" gets the Linux-style list.
            val os = System.getProperty("os.name").lowercase()
            val home = System.getProperty("user.home")
            val directories = when {
                os.startsWith("mac") -> listOf(
                    "/System/Library/Fonts/Supplemental", "/System/Library/Fonts", "/Library/Fonts", "$home/Library/Fonts",
                )
                // If WINDIR is unset, C:\Windows is used.
                os.startsWith("windows") -> listOf("${System.getenv("WINDIR") ?: "C:\\Windows"}\\Fonts")
                else -> listOf(
                    "/usr/share/fonts/truetype/msttcorefonts", "/usr/share/fonts/msttcore",
                    "/usr/share/fonts/TTF", "/usr/share/fonts/opentype/noto",
                    "/usr/share/fonts/noto-cjk", "/usr/share/fonts/google-noto-sans-cjk-fonts", "/usr/share/fonts/google-noto-cjk",
                    "/usr/share/fonts/truetype", "$home/.local/share/fonts", "$home/.fonts",
                )
            }
            return SystemFontLocator(directories.map(Path::of))
        }
    }
}
