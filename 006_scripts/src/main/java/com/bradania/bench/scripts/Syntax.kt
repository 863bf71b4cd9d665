/*
 * Renders values as literals of a script language and wraps them to a fixed width. Subclasses
 * supply the string literal and the vector delimiters, and numbers, vectors and comments are built
 * here from those pieces. Text and number lists both pass through vector, which keeps one line
 * when it fits and otherwise packs items onto continuation lines. The companion's isVisible check
 * decides what escaped turns into escapes and what oneLine and lines drop.
 */
package com.bradania.bench.scripts

import com.bradania.bench.plot.text.LabelMarkup
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.abs

/**
 * Literal syntax of a target script language: vectors, numbers, strings and comments, wrapped to
 * [WIDTH] columns.
 */
abstract class Syntax {

  /** A string literal holding [s]. */
  abstract fun text(s: String): String

  /** Opens a vector literal. */
  protected abstract val open: String

  /** Closes a vector literal. */
  protected abstract val close: String

  /** Extra indentation of the continuation lines of a wrapped vector. */
  protected abstract val step: String

  /**
   * Gives a double with no trailing zeros, in plain form when its decimal exponent lies in -5..14
   * and as mantissa plus e-exponent otherwise. For example 1.5E20 has precision 2 and scale -19,
   * so its exponent is 20 and the result is 1.5e20.
   */
  fun number(value: Double): String {
    // NaN and the infinities fail this check, because abs(NaN) <= MAX_VALUE is false.
    require(abs(value) <= Double.MAX_VALUE)
    val decimal = BigDecimal(value.toString()).stripTrailingZeros()
    // Zero, including -0.0, returns "0" before any exponent is worked out.
    if (decimal.signum() == 0) return "0"
    // Exponent of the leading digit: 0.00012 has precision 2 and scale 5, so 2 - 5 - 1 = -4, which
    // is printed plainly.
    val exponent = decimal.precision() - decimal.scale() - 1
    if (exponent in -5..14) return decimal.toPlainString()
    return decimal.scaleByPowerOfTen(-exponent).stripTrailingZeros().toPlainString() + "e" + exponent
  }

  fun texts(items: List<String>, indent: Int = 0): String =
    vector(items.map { text(it) }, indent)

  fun numbers(items: List<Double>, indent: Int = 0): String =
    vector(items.map(::number), indent)

  /**
   * Items as one vector literal; when it would pass [WIDTH], the items are packed onto indented
   * continuation lines instead.
   */
  fun vector(items: List<String>, indent: Int = 0): String {
    val one = open + items.joinToString(", ") + close
    // A single item is never wrapped, even when it is wider than WIDTH.
    if (one.length + indent <= WIDTH || items.size < 2) return one
    val pad = " ".repeat(indent) + step
    val lines = mutableListOf(StringBuilder())
    items.forEachIndexed { i, item ->
      val piece = item + if (i < items.lastIndex) ", " else ""
      val current = lines.last()
      // The trailing space of a piece does not count toward the width. The isNotEmpty check lets
      // an oversized item still fill a line alone.
      if (current.isNotEmpty() && pad.length + current.length + piece.trimEnd().length > WIDTH) {
        lines.add(StringBuilder())
      }
      lines.last().append(piece)
    }
    // Each continuation line gets the base indent plus step, with trailing spaces trimmed. The
    // closing delimiter goes back to the base indent.
    return open + "\n" + lines.joinToString("\n") { pad + it.trimEnd() } + "\n" +
      " ".repeat(indent) + close
  }

  /** Wraps [s] at spaces into `#` comment lines; [first] leads the first line. */
  fun comment(s: String, indent: String = "", first: String = ""): List<String> {
    // Line breaks are flattened first, and empty tokens are dropped, so runs of spaces collapse to
    // one.
    val words = oneLine(s).split(' ').filter { it.isNotEmpty() }
    val lines = mutableListOf(StringBuilder())
    for (word in words) {
      val line = lines.last()
      val begin = if (lines.size == 1) first else " ".repeat(first.length)
      when {
        line.isEmpty() -> line.append(begin).append(word)
        // The 3 covers the "# " prefix and the joining space. The first line's length already
        // includes first.
        line.length + word.length + 3 + indent.length <= WIDTH -> line.append(' ').append(word)
        else -> lines.add(StringBuilder(" ".repeat(first.length)).append(word))
      }
    }
    // Input with no words still yields one line, for example "#" when indent is empty.
    return lines.map { "$indent# $it".trimEnd() }
  }

  /** Escapes [s] for a double-quoted literal; invisible characters become `\u`/`\U` escapes, NUL is dropped. */
  protected fun escaped(s: String): String {
    val out = StringBuilder(s.length + 8)
    var i = 0
    // Walks by code point, so a supplementary character becomes one \U escape rather than two
    // surrogate escapes.
    while (i < s.length) {
      val code = s.codePointAt(i)
      i += Character.charCount(code)
      when {
        code == 0x5C -> out.append("\\\\")
        code == 0x22 -> out.append("\\\"")
        code == 0x0A -> out.append("\\n")
        code == 0x09 -> out.append("\\t")
        isVisible(code) -> out.appendCodePoint(code)
        code == 0 -> {}
        code <= 0xFFFF -> out.append(String.format(Locale.ROOT, "\\u%04x", code))
        else -> out.append(String.format(Locale.ROOT, "\\U%08x", code))
      }
    }
    return out.toString()
  }

  companion object {
    const val WIDTH = 112

    /** Characters that render as nothing although their category would count them as visible. */
    private val BLANK: Set<Int> =
      setOf(0x115F, 0x1160, 0x2800, 0x3164, 0xFFA0, 0x34F) + (0xFE00..0xFE0F) + (0xE0100..0xE01EF)

    fun isVisible(c: Int): Boolean =
      when (Character.getType(c).toByte()) {
        Character.CONTROL, Character.FORMAT, Character.SURROGATE, Character.PRIVATE_USE,
        Character.UNASSIGNED, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> false
        // Among space separators, only the plain space, the ideographic space and the no-break
        // space count as visible.
        Character.SPACE_SEPARATOR -> c == 0x20 || c == 0x3000 || c == 0xA0
        else -> c !in BLANK
      }

    /**
     * True for every code point below 0x530 and for 0x2010..0x2044. Above that, only the listed
     * symbols are accepted.
     */
    fun isInArial(c: Int): Boolean {
      if (c >= 0x530 && c !in 0x2010 until 0x2045) {
        val extra = intArrayOf(
          0x20AC, 0x2122, 0x2190, 0x2191, 0x2192, 0x2193, 0x2202, 0x2206, 0x220F,
          0x2211, 0x2212, 0x221A, 0x221E, 0x222B, 0x2248, 0x2260, 0x2264, 0x2265,
        )
        if (c !in extra) return false
      }
      return true
    }

    fun oneLine(s: String): String {
      val out = StringBuilder(s.length)
      s.codePoints().forEach { code ->
        when (code) {
          // Line, tab and page breaks become spaces, and other invisible characters are dropped.
          // Interior runs of spaces are kept, and only the ends are trimmed.
          0x0A, 0x0D, 0x09, 0x0B, 0x0C, 0x85, 0x2028, 0x2029 -> out.append(' ')
          else -> if (isVisible(code)) out.appendCodePoint(code)
        }
      }
      return out.toString().trim()
    }

    fun plain(markup: String): String = oneLine(LabelMarkup.plain(markup))

    /**
     * Invisible code points are removed from each run, and runs left empty are dropped. A line
     * whose runs are all removed stays as an empty list.
     */
    fun lines(markup: String): List<List<LabelMarkup.Run>> =
      LabelMarkup.parse(markup).map { line ->
        line.map { run ->
          val kept = run.text.codePoints().toArray().filter { isVisible(it) }
            .joinToString("") { Character.toString(it) }
          LabelMarkup.Run(kept, run.italic)
        }.filter { it.text.isNotEmpty() }
      }
  }
}
