package com.bradania.bench.plot.text

/**
 * A text font: one file each for regular, bold, italic and bold-italic,
 * sharing a family name.
 *
 * [lacks] reports characters [regular] has no glyph for; [runs] splits
 * text between the style's face and an optional [second] face.
 */
class FontSet(
    val regular: FontFace,
    val bold: FontFace,
    val italic: FontFace,
    val boldItalic: FontFace,
    /**
     * The substitution that produced this set, if any.
     */
    val substitution: Substitution? = null,
    /**
     * A face for characters the first does not draw.
     */
    val second: SecondFace? = null,
) {
    data class Substitution(val requested: String, val used: String)

    /**
     * This comes from [regular], never from the requested family name.
     */
    val family: String
        get() = regular.family

    fun face(style: FontStyle): FontFace = when (style) {
        FontStyle.Regular -> regular
        FontStyle.Bold -> bold
        FontStyle.Italic -> italic
        FontStyle.BoldItalic -> boldItalic
    }

    /**
     * A copy of this set with [second] attached.
     */
    fun withSecond(second: SecondFace?): FontSet = FontSet(
        regular, bold, italic, boldItalic, substitution,
        second,
    )

    /**
     * Whether [text] contains a character [regular] has no glyph for,
     * characters below U+0020 excluded.
     */
    fun lacks(text: String): Boolean =
        text.codePoints().anyMatch { it >= 0x20 && !regular.has(it) }

    /**
     * [text] split into runs a single face draws whole.
     */
    internal fun runs(text: String, style: FontStyle): List<Pair<FontFace, String>> {
        val main = face(style)
        // With no second face, or none for this style, the whole text is one run, even when empty.
        val extra = second?.face(style)
            ?: return listOf(main to text)
        val runs = mutableListOf<Pair<FontFace, StringBuilder>>()
        for (codePoint in text.codePoints()) {
            // A combining mark joins the run before it, whatever the face.
            val joins = Character.getType(codePoint).toByte() in MARKS && runs.isNotEmpty()
            val face = when {
                joins -> runs.last().first
                // The main face wins whenever it has the glyph. A character neither face has stays
                // with the main face.
                !main.has(codePoint) && extra.has(codePoint) -> extra
                else -> main
            }
            val last = runs.lastOrNull()
            // Faces are compared by identity, so consecutive code points drawn by the same face
            // object merge into one run. For example, "ab" then a character only [second] has
            // gives two runs.
            if (last?.first === face) {
                runs.last().second.appendCodePoint(codePoint)
            } else {
                runs += face to StringBuilder().appendCodePoint(codePoint)
            }
        }
        // With a second face, empty text gives an empty list rather than one empty run.
        return runs.map { it.first to it.second.toString() }
    }

    companion object {
        /**
         * The Character mark constants are Byte, so getType's Int result is narrowed before this
         * lookup.
         */
        private val MARKS =
            setOf(Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK)
        /** The family substituted when a requested one is missing. */
        const val LIBERATION_SANS =
            "Liberation Sans"

        private const val RESOURCES =
            "/com/bradania/bench/plot/fonts/liberation-sans/"

        /**
         * Loaded once, on first use; a missing resource throws then.
         */
        private val bundled: FontSet by lazy {
            FontSet(
                regular = load(FontStyle.Regular, "LiberationSans-Regular.ttf"),
                bold = load(FontStyle.Bold, "LiberationSans-Bold.ttf"),
                italic = load(FontStyle.Italic, "LiberationSans-Italic.ttf"),
                boldItalic = load(FontStyle.BoldItalic, "LiberationSans-BoldItalic.ttf"),
            )
        }

        /** The embedded Liberation Sans. */
        fun liberationSans(): FontSet = bundled

        /**
         * The named font from the machine's own installation, or the
         * embedded Liberation Sans with a [Substitution] when any of its
         * four styles cannot be found.
         */
        fun system(family: String = "Arial", locator: SystemFontLocator = SystemFontLocator.forThisMachine()): FontSet {
            // This returns the embedded set without asking the locator, and it records no
            // substitution.
            if (family == LIBERATION_SANS) return bundled

            val faces = FontStyle.entries.associateWith { locator.find(family, it) }
            // A family must resolve all four styles, or it is substituted.
            if (faces.values.any { it == null }) {
                // The requested name is kept only in [Substitution]; [family] reports Liberation
                // Sans.
                return FontSet(
                    regular = bundled.regular,
                    bold = bundled.bold,
                    italic = bundled.italic,
                    boldItalic = bundled.boldItalic,
                    substitution = Substitution(family, LIBERATION_SANS),
                )
            }
            // Every value is non-null here, since any null returned above.
            return FontSet(
                regular = faces.getValue(FontStyle.Regular)!!,
                bold = faces.getValue(FontStyle.Bold)!!,
                italic = faces.getValue(FontStyle.Italic)!!,
                boldItalic = faces.getValue(FontStyle.BoldItalic)!!,
            )
        }

        private fun load(style: FontStyle, file: String): FontFace {
            val bytes = FontSet::class.java.getResourceAsStream(RESOURCES + file)
                ?.use { it.readBytes() }
                ?: error("the bundled font $file is missing from the jar")
            return FontFace(LIBERATION_SANS, style, FontOrigin.Bundled, file, bytes)
        }

    }
}
