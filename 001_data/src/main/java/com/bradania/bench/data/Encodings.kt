package com.bradania.bench.data

import com.bradania.bench.records.TextEncoding
import java.util.Locale

/**
 * Đoán encoding của một dãy byte: BOM trước, rồi UTF-16 không BOM, rồi UTF-8, cuối cùng chấm điểm từng
 * bảng mã legacy (Shift_JIS, GB18030, Windows-1252, Big5, EUC-KR) theo các byte từ 0x80 trở lên.
 * Locale cho biết bảng nào được cộng thêm điểm.
 */
internal object Encodings {
    /** Bảng legacy dùng phổ biến cho chữ CJK / châu Âu mà ta thử. */
    private val legacy = listOf(
        TextEncoding.ShiftJis, TextEncoding.Gb18030, TextEncoding.Windows1252, TextEncoding.Big5, TextEncoding.EucKr,
    )

    /** Encoding gốc giả định cho locale (thu gọn về các bảng ta nhận); null: chỉ dùng cách quét nội dung. */
    private fun of(locale: Locale?): TextEncoding? = when (locale?.language) {
        // An empty language gives no locale bonus.
        null, "" -> null
        "ja" -> TextEncoding.ShiftJis
        "ko" -> TextEncoding.EucKr
        "zh" -> if (locale.script == "Hant" || locale.country in listOf("TW", "HK", "MO")) TextEncoding.Big5 else TextEncoding.Gb18030
        else -> TextEncoding.Windows1252
    }

    /**
     * Đoán encoding cho [bytes]. Trả về [Guess]: bảng mã đoán được + có tin được không, kèm các bảng khác
     * theo thứ tự điểm. Báo lỗi [DataException.Reason.NotText] nếu không giống văn bản.
     */
    fun detect(bytes: ByteArray, locale: Locale?): Guess<TextEncoding> {
        // BOM, chắc ăn.
        if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) return Guess(TextEncoding.Utf8, true)
        if (startsWith(bytes, 0xFF, 0xFE)) return Guess(TextEncoding.Utf16Le, true)
        if (startsWith(bytes, 0xFE, 0xFF)) return Guess(TextEncoding.Utf16Be, true)

        // UTF-16 không BOM: byte 0x00 rơi lặn ở một bên mỗi ký tự.
        if (bytes.any { it == 0.toByte() }) {
            val evenZeros = bytes.indices.count { it % 2 == 0 && bytes[it] == 0.toByte() }
            val oddZeros = bytes.count { it == 0.toByte() } - evenZeros
            // In UTF-16LE an ASCII character's 0x00 byte comes second, at an odd index, so more
            // odd zeros means little-endian.
            val candidate = if (oddZeros > evenZeros) TextEncoding.Utf16Le else TextEncoding.Utf16Be
            // Accepts UTF-16 only when zeros sit almost all on one side: 40 odd-index zeros and 2
            // even-index zeros passes, since 2 × 20 ≤ 40. A tie with any zeros always fails.
            if (minOf(oddZeros, evenZeros) * 20 <= maxOf(oddZeros, evenZeros) && candidate.decode(bytes) != null) {
                return Guess(candidate, true)
            }
            // Có zero mà không phải UTF-16 — legacy không byte 0 (Big5/EUC-KR/SJIS), thế thì zero là text gãy.
            fail(DataException.Reason.NotText, "zeros in it")
        }

        // UTF-8 hợp lệ mà chỉ có ký tự trong khoảng U+0400..U+07FF thì có thể là byte legacy tình cờ
        // ghép thành dạng hai-byte của UTF-8; khi đó còn phải so với các bảng legacy.
        val utf8 = TextEncoding.Utf8.decode(bytes)
        // Valid UTF-8 whose characters all fall between U+0400 and U+07FF is not trusted outright,
        // because pairs of legacy bytes can form the same two-byte sequences.
        val isByChance = utf8 != null && utf8.any { it >= '\u0400' } && utf8.none { it >= '\u0800' }
        if (utf8 != null && !isByChance) return Guess(TextEncoding.Utf8, true)

        // Chấm điểm các bảng legacy giải mã được; bảng của locale được cộng, Big5 / EUC-KR bị trừ.
        val localeEncoding = of(locale)
        val plain = legacy
            .filter { it.decode(bytes) != null }
            .associateWith { bigramVerdict(bytes, it) }
        val py = plain
            .mapValues { (e, v) -> v + if (e == localeEncoding) 0.6 else if (e == TextEncoding.Big5 || e == TextEncoding.EucKr) -1.0 else 0.0 }
        val best = py.entries.sortedByDescending { it.value }
        if (utf8 != null) {
            val likely = best
                .filter { it.value >= 1.0 }
                .map { it.key }
            // Ký tự Cyrillic mở rộng / Armenia hiếm gặp trong văn bản thật.
            val isRare = utf8.any { it in '\u0460' until '\u0590' }
            return when {
                likely.isEmpty() -> Guess(TextEncoding.Utf8, true)
                // Rare Cyrillic or Armenian characters make the legacy reading more likely, so
                // UTF-8 moves to the end of the alternatives.
                isRare -> Guess(likely.first(), false, likely.drop(1) + TextEncoding.Utf8)
                else -> Guess(TextEncoding.Utf8, false, likely)
            }
        }

        // Không phải UTF-8: chắc khi điểm đủ cao và hơn hẳn bảng kế (theo byte, hoặc nhờ locale).
        val top = best.firstOrNull() ?: fail(DataException.Reason.NotText)
        // Raw scores leave out the locale bonus. With no runner-up the fallback of -9.0 makes the
        // gap large, so a lone decodable table is sure once its score reaches 1.0.
        val gap = plain.getValue(top.key) - (plain.filterKeys { it != top.key }.values.maxOrNull() ?: -9.0)
        // Counts only when the top table is the locale's own, so the locale bonus can settle a
        // close race.
        val localeGap = (top.value - (best.getOrNull(1)?.value ?: -9.0)).takeIf { top.key == localeEncoding } ?: 0.0
        return Guess(top.key, (top.value >= 1.0 && maxOf(gap, localeGap) >= 1.0), best.drop(1).map { it.key })
    }

    /**
     * Điểm trung bình của các ký tự không-ASCII trong [bytes] khi đọc theo [enc]: mỗi ký tự được chấm theo
     * byte đầu (và byte sau) có rơi vào vùng hay dùng của bảng mã đó không.
     */
    private fun bigramVerdict(bytes: ByteArray, enc: TextEncoding): Double {
        var sum = 0.0
        var count = 0
        var i = 0
        while (i < bytes.size) {
            val a = peek(bytes, i)
            // ASCII bytes are skipped and not counted, so all-ASCII input averages to 0.0 through
            // maxOf(1, count).
            if (a < 0x80) { i++; continue }
            val b = peek(bytes, i + 1)
            var step = 2
            val s = when (enc) {
                // 0xA1..0xDF là katakana nửa độ rộng, một byte.
                TextEncoding.ShiftJis -> when {
                    // Half-width katakana is one byte, so only that byte is consumed.
                    a in 0xA1..0xDF -> { step = 1; -2.0 }
                    a == 0x82 || a == 0x83 -> 2.5
                    a == 0x81 || a in 0x88..0x97 -> 1.5
                    else -> 0.0
                }
                // Byte thứ hai là chữ số: dạng bốn byte của GB18030.
                TextEncoding.Gb18030 -> when {
                    // A four-byte GB18030 sequence is consumed whole and scored once.
                    b in 0x30..0x39 -> { step = 4; -1.0 }
                    b >= 0xA1 && a >= 0xA1 -> if (a in 0xB0..0xD7) 2.0 else if (a in 0xA1..0xA9) 1.0 else 0.5
                    else -> -1.0
                }
                TextEncoding.EucKr -> when {
                    a in 0xB0..0xC8 && b >= 0xA1 -> 2.2
                    b >= 0xA1 && a >= 0xA1 -> if (a >= 0xCA) -1.5 else 0.0
                    else -> -1.0
                }
                TextEncoding.Big5 -> when {
                    a in 0xA4..0xC6 -> 1.8
                    a in 0xA1..0xA3 -> 1.0
                    else -> -0.5
                }
                // Windows-1252: mỗi byte một ký tự; chuỗi dài byte cao liền nhau thì không giống Latin.
                else -> run {
                    step = 1
                    val hasPrev = i > 0 && peek(bytes, i - 1) >= 0x80
                    val hasNext = b >= 0x80
                    val isLong = (hasPrev && hasNext) ||
                        (hasPrev && i > 1 && peek(bytes, i - 2) >= 0x80) ||
                        (hasNext && peek(bytes, i + 2) >= 0x80)
                    when {
                        // A lone C1-range byte next to a space gets a small positive score, and
                        // any other C1 byte is penalised.
                        a < 0xA0 -> if (!hasPrev && !hasNext && (b == 0x20 || (i > 0 && peek(bytes, i - 1) == 0x20))) 0.5 else -1.0
                        isLong -> -1.0
                        a < 0xC0 -> if (!hasPrev && !hasNext && a in SIGNS_1252 && a.isPlausible(if (i > 0) peek(bytes, i - 1).toChar() else ' ', b.toChar())) 2.0 else -1.0
                        !hasPrev && !hasNext -> 2.0
                        else -> 1.5
                    }
                }
            }
            sum += s; count++
            i += step
        }
        return sum / maxOf(1, count)
    }

    /** Ký hiệu Latin-1 này có hợp với ký tự đứng trước ([before]) và sau ([after]) nó không. */
    private fun Int.isPlausible(before: Char, after: Char): Boolean = when (this) {
        0xB0 -> after in "CFKcf" || before.isDigit()       // ° trước C/F/K hoặc sau chữ số
        0xB2, 0xB3, 0xB9 -> before.isLetterOrDigit() || before in ")]" // ² ³ ¹ sau chữ, số hoặc ngoặc đóng
        0xB5 -> after in "MmglLsFVAWS" && !before.isLetter()  // µ trước đơn vị, không dính sau chữ cái
        else -> true
    }

    /** Ký hiệu Latin-1 (0xA0–0xBE) hay đứng một mình trong văn bản Windows-1252. */
    private val SIGNS_1252 = setOf(0xA0, 0xA3, 0xA7, 0xA9, 0xAE, 0xB0, 0xB1, 0xB2, 0xB3, 0xB4, 0xB5, 0xB7, 0xB9, 0xBA, 0xBC, 0xBD, 0xBE)

    private fun startsWith(bytes: ByteArray, vararg mark: Int): Boolean =
        bytes.size >= mark.size && mark.indices.all { bytes[it] == mark[it].toByte() }

    /**
     * Reads past the end return 0, so a trailing lead byte sees a second byte of 0.
     */
    private fun peek(bytes: ByteArray, at: Int): Int =
        if (at < bytes.size) bytes[at].toInt() and 0xFF else 0
}
