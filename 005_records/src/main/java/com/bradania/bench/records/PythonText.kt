package com.bradania.bench.records

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext

/** Faithful `str(value)` of a YAML leaf. */
fun pythonStr(value: Any?): String = if (value is String) value else pythonRepr(value)

/** Faithful Python `repr()` of a YAML leaf, for error messages. */
fun pythonRepr(value: Any?): String = when {
    value == null -> "None"
    value == true -> "True"
    value == false -> "False"
    value is String -> pythonStringRepr(value)
    value is Double -> pythonFloatRepr(value)
    value is Long || value is Int || value is BigInteger -> value.toString()
    value is List<*> -> value.joinToString(", ", "[", "]") { pythonRepr(it) }
    value is Map<*, *> -> value.entries.joinToString(", ", "{", "}") {
        pythonRepr(it.key) + ": " + pythonRepr(it.value)
    }
    else -> error("no YAML value: ${value::class}")
}

/** Python `repr(str)`: single quotes unless the text has `'` and no `"`. */
private fun pythonStringRepr(text: String): String {
    val hasSingle = text.contains('\'')
    val hasDouble = text.contains('"')
    // Double quotes only when the text has ' but no ", as Python does.
    val quote = if (hasSingle && !hasDouble) '"' else '\''
    val out = StringBuilder()
    out.append(quote)
    var i = 0
    while (i < text.length) {
        val code = text.codePointAt(i)
        when {
            code == quote.code || code == '\\'.code -> out.append('\\').append(code.toChar())
            code == '\n'.code -> out.append("\\n")
            code == '\r'.code -> out.append("\\r")
            code == '\t'.code -> out.append("\\t")
            // The plain space is a separator but is still printed as is.
            code == 0x20 || pythonPrintable(code) -> out.appendCodePoint(code)
            code <= 0xFF -> out.append("\\x%02x".format(code))
            code <= 0xFFFF -> out.append("\\u%04x".format(code))
            else -> out.append("\\U%08x".format(code))
        }
        // Steps past both chars of a surrogate pair.
        i += Character.charCount(code)
    }
    out.append(quote)
    return out.toString()
}

/** CPython `str.isprintable()`: everything that is not in an "other" or separator category. */
private fun pythonPrintable(code: Int): Boolean =
    when (Character.getType(code).toByte()) {
        Character.UNASSIGNED,
        Character.CONTROL,
        Character.FORMAT,
        Character.PRIVATE_USE,
        Character.SURROGATE,
        Character.LINE_SEPARATOR,
        Character.PARAGRAPH_SEPARATOR,
        Character.SPACE_SEPARATOR,
            -> false
        else -> true
    }

/** CPython float repr: shortest round-trip digits, `repr` style exponent switch. */
@Suppress("ReturnCount")
private fun pythonFloatRepr(value: Double): String {
    if (value.isNaN()) return "nan"
    if (value.isInfinite()) return if (value > 0) "inf" else "-inf"
    // -0.0 compares equal to 0.0, so the sign comes from 1.0 / value, which is -Infinity only for
    // negative zero.
    val negative = value < 0 || (value == 0.0 && 1.0 / value < 0)
    val sign = if (negative) "-" else ""
    if (value == 0.0) return sign + "0.0"
    // Start from Double.toString's digits; use a one-digit rounding instead
    // when it still round-trips, then read off the decimal exponent.
    val full = java.math.BigDecimal(kotlin.math.abs(value).toString())
    val shorter = full.round(MathContext(1))
    // Keep the one-digit rounding only if it parses back to the same double.
    val shortest = if (shorter.toDouble() == kotlin.math.abs(value)) shorter else full
    val plain = shortest.stripTrailingZeros()
    val digits = plain.unscaledValue().toString()
    // Decimal exponent of the leading digit. For 0.00012 the digits are "12" with scale 5, so 2 -
    // 5 - 1 = -4. For 1e16 they are "1" with scale -16, so 16.
    val exponent = digits.length - plain.scale() - 1
    // Same switch as Python repr: scientific below 1e-4 or from 1e16 up.
    if (exponent < -4 || exponent >= 16) {
        val mantissa = if (digits.length == 1) digits else digits[0] + "." + digits.substring(1)
        // The exponent has a sign and at least two digits, for example "1e+16" or "1e-05".
        return sign + mantissa + "e" + (if (exponent < 0) "-" else "+") + "%02d".format(kotlin.math.abs(exponent))
    }
    val text = plain.toPlainString()
    return sign + if ('.' in text) text else "$text.0"
}

/** Python truthiness for YAML-decoded leaves (empty str/list/dict are falsey). */
fun pythonTrue(value: Any?): Boolean = when (value) {
    null -> false
    is Boolean -> value
    is String -> value.isNotEmpty()
    is Long -> value != 0L
    is Double -> value != 0.0
    is Collection<*> -> value.isNotEmpty()
    is Map<*, *> -> value.isNotEmpty()
    else -> true
}
