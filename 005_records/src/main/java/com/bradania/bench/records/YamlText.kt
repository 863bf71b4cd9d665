package com.bradania.bench.records

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.math.abs

/**
 * Renders values as YAML, quoting a string only where leaving it bare would
 * change what it is: typed words and numbers, leading indicators, a " #" or a
 * ": ", a trailing colon, or — inside a flow collection — a comma, bracket,
 * brace, colon or question mark.
 */
object YamlText {

    private const val INDICATORS = "-?:,[]{}#&*!|>'\"%@`=<"

    fun value(value: Any?): String = when (value) {
        null -> "null"
        is String -> string(value, inFlow = false)
        is Boolean, is Long, is Int, is BigInteger -> value.toString()
        is Double -> number(value)
        is List<*> -> value.joinToString(", ", "[", "]") { flow(it) }
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { (key, mapValue) ->
            "${flow(key)}: ${flow(mapValue)}"
        }
        else -> error("${value::class} is not written into front matter")
    }

    // Plain decimal notation for moderate magnitudes, Kotlin's own form otherwise.
    private fun number(value: Double): String {
        // Rejects NaN and both infinities, since abs of each fails this test.
        require(abs(value) <= Double.MAX_VALUE) { "$value is not written into a file" }
        val exponent = BigDecimal(value.toString()).stripTrailingZeros()
        // Digits before the point; 1234.5 gives 5 - 1 = 4 and 0.00012 gives 2 - 5 = -3.
        val magnitude = exponent.precision() - exponent.scale() // 10^(magnitude - 1)
        // Plain notation only from 1e-6 up to below 1e15; outside that, Kotlin's exponent form.
        return if (magnitude !in -5..<16) {
            value.toString()
        } else {
            (if (exponent.scale() < 0) exponent.setScale(0) else exponent).toPlainString()
        }
    }

    /**
     * Strings get the stricter in-flow check; everything else goes through value.
     */
    fun flow(value: Any?): String = if (value is String) string(value, inFlow = true) else value(value)

    fun string(text: String, inFlow: Boolean): String =
        if (isPlain(text, inFlow)) text else quoted(text)

    private fun isPlain(text: String, inFlow: Boolean): Boolean = when {
        else -> CoreYaml.resolve(text) is String &&
            strip(text) == text &&
            text.first() !in INDICATORS &&
            ": " !in text &&
            " #" !in text &&
            !text.endsWith(":") &&
            !(inFlow && text.any { it in ",[]{}:?" }) &&
            !looksTyped(text) &&
            text.codePoints().allMatch { it.isPrintable() }
    }

    /**
     * Also quotes YAML 1.1 booleans and numbers such as yes, off, 1_000 or 1:30, whatever resolve
     * returns.
     */
    private fun looksTyped(text: String): Boolean =
        text.matches(Regex("(?i)y|n|yes|no|on|off|true|false")) ||
            text.matches(Regex("[-+]?[0-9][0-9_]*(:[0-9]+)*(\\.[0-9_]*)?"))


    // Characters written unescaped: no controls, NEL, line or paragraph
    // separators, surrogates, byte order mark or noncharacters U+FFFE/U+FFFF.
    private fun Int.isPrintable(): Boolean =
        this in 0x20..0x7E ||
            this in 0xA0..0x2027 || this in 0x202A..0xD7FF ||
            this in 0xE000..0xFFFD && this != 0xFEFF ||
            this >= 0x10000

    private fun quoted(text: String): String = buildString {
        append('"')
        text.codePoints().forEach { code ->
            when {
                code == '"'.code || code == '\\'.code -> append('\\').append(code.toChar())
                code == '\n'.code -> append("\\n")
                code == '\t'.code -> append("\\t")
                // Every code point from 0x10000 up is printable, so four hex digits always suffice
                // below.
                code.isPrintable() -> appendCodePoint(code)
                else -> append("\\u").append("%04X".format(code))
            }
        }
        append('"')
    }
}
