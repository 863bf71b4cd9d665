package com.bradania.bench.plot.text

enum class CjkLanguage(val tag: String) {
    Japanese("ja"),
    SimplifiedChinese("zh-Hans"),
    TraditionalChinese("zh-Hant"),
    Korean("ko");

    companion object {
        /**
         * Kana and Hangul win over Han: a CJK sentence still says which language it is in through
         * its syllabaries, and Han alone is ambiguous between the three.
         */
        fun of(text: String, preferred: CjkLanguage): CjkLanguage? {
            val scripts = text.codePoints().toArray()
                .map { Character.UnicodeScript.of(it) }
                .toSet()
            return when {
                // Hangul is tested before kana, so text that mixes Hangul with kana is taken as
                // Korean.
                scripts.contains(Character.UnicodeScript.HANGUL) -> Korean
                scripts.contains(Character.UnicodeScript.HIRAGANA) ||
                    scripts.contains(Character.UnicodeScript.KATAKANA) -> Japanese
                // Han with no kana or Hangul falls back to the caller's preferred language; text
                // with no CJK script gives null.
                scripts.contains(Character.UnicodeScript.HAN) -> preferred
                else -> null
            }
        }
    }
}
