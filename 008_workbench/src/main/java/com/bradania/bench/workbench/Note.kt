/*
 * A finding with level, message, optional location, fixes and detail; isBeforePaper sorts notes by
 * their message key alone.
 */
package com.bradania.bench.workbench

class Note(val level: Level, val message: Message, val place: String?, val figure: String?, val row: Int?, val column: String?, val fixes: List<Fix>, val detail: String) {
    enum class Level { Error, Notice }

    companion object {
        /**
         * Keys, written without the finding. prefix, that mark a note as before-paper.
         */
        val BEFORE_PAPER = setOf(
            "second_font_used", "font_substituted", "font_not_in_journal_list", "font_not_used",
            "width_above_maximum", "width_below_minimum", "height_above_maximum", "text_below_minimum", "text_above_maximum", "symbol_below_minimum",
            "points_overlap", "values_outside_axis", "title_too_long", "error_bar_below_log_axis",
            "too_many_comparisons", "n_is_not_given", "legend_language_not_ready",
        )
    }

    /**
     * Example: finding.points_overlap strips to points_overlap and matches, and a bare
     * points_overlap matches too; any refused. key matches without the set.
     */
    val isBeforePaper: Boolean
        get() = message.key.removePrefix("finding.") in BEFORE_PAPER || message.key.startsWith("refused.")
}
