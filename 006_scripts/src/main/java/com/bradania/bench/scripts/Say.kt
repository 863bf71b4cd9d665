package com.bradania.bench.scripts

import com.bradania.bench.figures.Comparisons
import com.bradania.bench.figures.LegendText
import com.bradania.bench.figures.Refusal
import com.bradania.bench.records.Center
import com.bradania.bench.records.Spread
import java.math.BigDecimal
import java.math.RoundingMode

/** The scripts' English: names, numbers and sentences. */
internal object Say {
    /** The centre's name, which is also its function in R and numpy: "mean" or "median". */
    fun center(center: Center): String = center.id

    /** The error bar in effect: a median is never drawn with a spread of the mean. */
    fun spread(center: Center, spread: Spread): Spread =
        if (center == Center.Median && spread in setOf(Spread.Sd, Spread.Sem, Spread.Ci95)) Spread.None else spread

    /** A confidence level as a percentage, as the legend writes it: 0.95 gives "95%". */
    fun percent(confidence: Double): String = LegendText.level(confidence)

    /** [v] with at most [n] decimals, without trailing zeros: 7.0 gives "7", 88.9 gives "88.9". */
    fun decimals(v: Double, n: Int): String =
        BigDecimal(v.toString()).setScale(n, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
            .let { if (it == "-0") "0" else it }

    /** What the comparisons are, as a sentence without its full stop. */
    fun comparisons(c: Comparisons): String {
        val what = when (c.method) {
            "tukey" -> "Tukey's comparisons"
            "tukey_kramer" -> "Tukey-Kramer comparisons"
            "dunnett" -> "Dunnett's comparisons with ${c.control ?: "the control"}"
            "sidak" -> "Comparisons with Sidak's correction"
            "bonferroni" -> "Comparisons with Bonferroni's correction"
            "dunn" -> "Dunn's comparisons" + (c.adjustment?.takeIf { it != "none" }?.let { " with the $it correction" } ?: "")
            else -> "Comparisons (${c.method})"
        }
        val between = when (c.compared) {
            Comparisons.Compared.Groups -> "of the groups"
            Comparisons.Compared.WithinEachCondition -> "of the groups within each condition"
            Comparisons.Compared.WithinConditionsTogether -> "of the groups within the conditions, together"
            Comparisons.Compared.WithinEachGroup -> "of the conditions within each group"
            Comparisons.Compared.WithinGroupsTogether -> "of the conditions within the groups, together"
            Comparisons.Compared.AllCells -> "of all the cells"
        }
        val family = if (c.family < c.lines.size) ", ${c.family} in each family" else ""
        return "$what $between$family"
    }

    /** A statistic the figure did not compute, as a comment. */
    fun refused(refusal: Refusal): String = "Not computed, as in the figure: ${refusal.detail}"
}
