package com.bradania.bench.desktop.texts

import java.util.Locale

/** A language the program can speak: [id] names its text files, [endonym] is its own name for itself. */
enum class AppLanguage(val id: String, val endonym: String, val rightToLeft: Boolean = false) {
    EN("en", "English"),
    JA("ja", "日本語"),
    KO("ko", "한국어"),
    ZH_HANS("zh-Hans", "简体中文"),
    ZH_HANT("zh-Hant", "繁體中文");

    companion object {
        /** The language with exactly this [id]. */
        fun of(id: String): AppLanguage? = entries.find { it.id == id }

        /** The language a tag such as "ja-JP", "zh-TW" or "zh_Hans_CN" asks for, in any case. */
        fun match(tag: String): AppLanguage? {
            val locale = Locale.forLanguageTag(tag.replace('_', '-'))
            return when (locale.language) {
                "en" -> EN
                "ja" -> JA
                "ko" -> KO
                "zh" -> when {
                    locale.script.equals("Hant", ignoreCase = true) -> ZH_HANT
                    locale.script.equals("Hans", ignoreCase = true) -> ZH_HANS
                    locale.country in setOf("TW", "HK", "MO") -> ZH_HANT
                    else -> ZH_HANS
                }
                else -> null
            }
        }

        /** The first of the platform's languages that is [ready], else English. */
        fun resolve(platformTags: List<String>, ready: List<AppLanguage>): AppLanguage =
            platformTags.firstNotNullOfOrNull { tag -> match(tag)?.takeIf { it in ready } } ?: EN

        /** The locale to format dates and numbers in: the user's own tag for [language] when they have one. */
        fun formattingLocale(language: AppLanguage, preferred: List<String>): Locale =
            preferred.firstOrNull { match(it) == language }?.let { Locale.forLanguageTag(it.replace('_', '-')) }
                ?: Locale.forLanguageTag(language.id)
    }
}
