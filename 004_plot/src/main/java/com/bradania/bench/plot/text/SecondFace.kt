/*
 * Picks a CJK face pair for one language by walking that language's ladder of families in order
 * and stopping at the first family whose regular face the locator can load. A missing bold does
 * not reject a family; `face` then falls back to the regular face. Each loaded `FontFace` carries
 * the language tag and a family list that starts with its own family and then repeats the whole
 * ladder.
 */
package com.bradania.bench.plot.text

/**
 * The second face used for CJK text: a regular face and, when one was found,
 * a bold one.
 *
 * Each language has a ladder of families; the first family whose regular face
 * is found on the machine is used.
 */
class SecondFace(val regular: FontFace, val bold: FontFace?) {
    /** The family name of the regular face. */
    val family: String get() = regular.family

    /**
     * Regular styles always get the regular face, and a bold style gets regular too when no bold
     * face was found.
     */
    internal fun face(style: FontStyle): FontFace =
        if (style.bold) bold ?: regular else regular

    companion object {
        /**
         * Yu Gothic is listed twice, first with its Medium face as regular and then with its
         * Regular face, and both share YuGothB.ttc for bold. Heiti TC uses its Light face as
         * regular and its Medium face as bold.
         */
        private val FACES: Map<CjkLanguage, List<Family>> = mapOf(
            CjkLanguage.Japanese to listOf(
                Family("Hiragino Sans",
                    Font("Hiragino Sans W3", "Regular", "ヒラギノ角ゴシック W3.ttc"),
                    Font("Hiragino Sans W6", "Regular", "ヒラギノ角ゴシック W6.ttc")),
                Family("Yu Gothic",
                    Font("Yu Gothic Medium", "Regular", "YuGothM.ttc"),
                    Font("Yu Gothic", "Bold", "YuGothB.ttc")),
                Family("Yu Gothic",
                    Font("Yu Gothic", "Regular", "YuGothR.ttc"),
                    Font("Yu Gothic", "Bold", "YuGothB.ttc")),
                Family("Meiryo",
                    Font("Meiryo", "Regular", "meiryo.ttc"),
                    Font("Meiryo", "Bold", "meiryob.ttc")),
                noto("JP", "jp"),
            ),
            CjkLanguage.SimplifiedChinese to listOf(
                Family("Hiragino Sans GB",
                    Font("Hiragino Sans GB W3", "Regular", "Hiragino Sans GB.ttc"),
                    Font("Hiragino Sans GB W6", "Bold", "Hiragino Sans GB.ttc")),
                Family("Microsoft YaHei",
                    Font("Microsoft YaHei", "Regular", "msyh.ttc"),
                    Font("Microsoft YaHei", "Bold", "msyhbd.ttc")),
                noto("SC", "sc"),
            ),
            CjkLanguage.TraditionalChinese to listOf(
                Family("Heiti TC", Font("Heiti TC", "Light", "STHeiti Light.ttc"), Font("Heiti TC", "Medium", "STHeiti Medium.ttc")),
                Family("Microsoft JhengHei",
                    Font("Microsoft JhengHei", "Regular", "msjh.ttc"),
                    Font("Microsoft JhengHei", "Bold", "msjhbd.ttc")),
                noto("TC", "tc"),
            ),
            CjkLanguage.Korean to listOf(
                Family("Apple SD Gothic Neo",
                    Font("Apple SD Gothic Neo", "Regular", "AppleSDGothicNeo.ttc"),
                    Font("Apple SD Gothic Neo", "Bold", "AppleSDGothicNeo.ttc")),
                Family("Malgun Gothic",
                    Font("Malgun Gothic", "Regular", "malgun.ttf"),
                    Font("Malgun Gothic", "Bold", "malgunbd.ttf")),
                noto("KR", "kr"),
            ),
        )

        /**
         * Returns null only when no family in the ladder has a loadable regular face.
         */
        fun find(
            language: CjkLanguage,
            locator: SystemFontLocator = SystemFontLocator.forThisMachine(),
        ): SecondFace? {
            // `getValue` throws for a language that has no entry in FACES.
            for (f in FACES.getValue(language)) {
                // Every family of the language's ladder, in order.
                val kin = FACES.getValue(language).map { it.svgFamily }
                // A font fits when its family and subfamily both match, or when its typographic
                // family and subfamily both match. For Meiryo the list is Meiryo, Hiragino Sans,
                // Yu Gothic, Yu Gothic, Meiryo, Noto Sans CJK JP.
                fun load(font: Font, style: FontStyle): FontFace? = locator.firstIn(
                    font.files,
                    fits = { it.family == font.family && it.subfamily == font.style
                        || it.typographicFamily == font.family && it.typographicSubfamily == font.style },
                    make = { file, bytes, index ->
                        FontFace(font.family, style, FontOrigin.System, file, bytes, index, language.tag,
                            // This family first, then the whole ladder.
                            listOf(f.svgFamily) + kin)
                    },
                )
                // No regular face means this family is skipped, so its bold is never looked up.
                val regular = load(f.regular, FontStyle.Regular) ?: continue
                // The bold may be null, which `face` handles by returning regular.
                return SecondFace(regular, load(f.bold, FontStyle.Bold))
            }
            return null
        }

        // Noto Sans CJK for one region: the shared collection first, then the
        // regional OpenType file.
        private fun noto(region: String, code: String): Family {
            // For example, noto("JP", "jp") gives "Noto Sans CJK JP" with NotoSansCJK-Regular.ttc
            // listed before NotoSansCJKjp-Regular.otf.
            val family = "Noto Sans CJK $region"
            return Family(
                family,
                Font(family, "Regular", "NotoSansCJK-Regular.ttc", "NotoSansCJK$code-Regular.otf"),
                Font(family, "Bold", "NotoSansCJK-Bold.ttc", "NotoSansCJK$code-Bold.otf"),
            )
        }

        /**
         * `svgFamily` is the name put in every face's family list, and `regular` and `bold` are
         * each looked up on their own.
         */
        private class Family(val svgFamily: String, val regular: Font, val bold: Font)

        /**
         * `style` is compared with the font's subfamily strings, such as "Regular", "Bold",
         * "Light" or "Medium".
         */
        private class Font(val family: String, val style: String, vararg files: String) {
            val files: List<String> = files.toList()
        }
    }
}
