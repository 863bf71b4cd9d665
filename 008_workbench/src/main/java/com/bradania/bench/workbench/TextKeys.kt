/*
 * Builds a fixed registry from message keys to the names of the facts each message carries, and
 * keeps a second table of facts that some messages may leave out. The registry is filled lazily:
 * five private section builders each call one shared adder with a prefix and space-separated
 * lines. The adder joins the prefix to each line's first word to form a key and stores the
 * remaining words as facts. Many key groups come from the entries of enums from the data, records,
 * stats, plot and figures packages. Adding an enum entry therefore adds a key, and an entry whose
 * id clashes with an existing key makes the first read of the registry fail.
 */
package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import com.bradania.bench.data.DataProblem
import com.bradania.bench.data.TableNote
import com.bradania.bench.figures.RefusalReason
import com.bradania.bench.plot.PlotException
import com.bradania.bench.records.RecordException
import com.bradania.bench.stats.StatsException

/**
 * Every message key, and the names of the facts each message carries.
 */
object TextKeys {
    /**
     * A list rather than a set, so its order is kept and a repeated name would not be merged.
     */
    val UNDO: List<String> = listOf(
        "kind",
        "test",
        "draft",
        "fix",
        "outside",
        "panels",
        "legend.own",
        "data.labels",
        "data.order",
        "data.missing",
        "data.exclude",
        "data.sha256",
        "data.file",
        "style.colors",
    )

    /**
     * Says which facts a message carries. Each line is a key followed by
     * its fact names, separated by spaces; a key listed twice fails.
     */
    val all: Map<String, Set<String>> by lazy {
        // Because the map is built inside `lazy`, a failed duplicate check throws on the first
        // read of `all` rather than when the object loads. Kotlin's `lazy` caches no value when
        // its initializer throws, so each later read runs the whole build again and fails again.
        buildMap {
            // This local function is the only writer into the map. Each section receives a
            // reference to it and wraps it in its own vararg adapter, so every key in every
            // section goes through the same splitting and duplicate check.
            fun add(prefix: String, vararg lines: String) =
                lines.forEach { line ->
                    val parts = line.split(' ').filter(String::isNotEmpty)
                    // `first()` throws on a line that is empty or only spaces, so every line must
                    // start with a key.
                    val key = parts.first()
                    // Turning the facts into a set drops repeated names and their order. For
                    // example, prefix `import.blocked` with line `name_taken name free` stores key
                    // `import.blocked.name_taken` with facts {name, free}.
                    val facts = parts.drop(1).toSet()
                    // `put` returns the previous value for the key, so the check passes only when
                    // the key was new. With an empty prefix the bare word is the key.
                    check(put(if (prefix.isEmpty()) key else "$prefix.$key", facts) == null) {
                        "$prefix.$key is there twice"
                    }
                }
            // The sections share one map, so a key produced in two different sections is also
            // caught as a duplicate.
            importing(::add)
            choosing(::add)
            editing(::add)
            finding(::add)
            paper(::add)
        }
    }

    /**
     * The facts some messages hold only sometimes.
     */
    val optional: Map<String, Set<String>> = mapOf(
        "result.r" to setOf("p", "series"),
        "result.rho" to setOf("series"),
        "result.line" to setOf("p", "series"),
        "result.line.through_origin" to setOf("p", "series"),
        "result.ec50" to setOf("unit", "series"),
        "result.ic50" to setOf("unit", "series"),
        "result.term.group" to setOf("name"),
        "result.term.condition" to setOf("name"),
        "result.term.interaction" to setOf("name"),
        "journal.letters" to setOf("case", "bold", "size"),
        "kind.data_do_not_fit" to setOf("row", "column", "text"),
        "kind.subject_twice" to setOf("row"),
        "typed.not_above" to setOf("least", "most"),
        "import.note.hidden_rows" to setOf("column"),
        "import.note.summary_rows" to setOf("column"),
        "compared.all_pairs" to setOf("control"),
        "compared.pairs" to setOf("control"),
    )

    /**
     * The sections accept an adder that takes an Array because a function reference to a vararg
     * function is typed that way.
     */
    private fun importing(addLines: (String, Array<out String>) -> Unit) {
        // This adapter lets the calls below pass lines as varargs and forwards them to the shared
        // adder unchanged as one array.
        fun add(prefix: String, vararg lines: String) = addLines(prefix, lines)
        add(
            "import.blocked",
            "no_shape",
            "part_missing part",
            "unclear count",
            "no_reason count",
            "name_invalid name",
            "name_taken name free",
            "no_column column text",
            "column_twice column text",
            "no_row column text",
            "excludes_nothing column text",
            "no_values column text",
            "negative_dose column text",
            "negative_time column text",
        )
        add(
            "import.cannot",
            "no_numbers column",
            "missing_nothing",
            "missing_place column",
            "missing_twice column",
            "read_again",
            "read_file file",
        )
        add("import.reason", "below_limit text", "above_limit text")
        // Each `TableNote.Kind` yields `import.note.<id>` with facts column, rows and count. The
        // fixed `import.note` lines just below share the same prefix, so an enum id equal to one
        // of them fails the duplicate check.
        TableNote.Kind.entries.forEach { add("import.note", "${it.id} column rows count") }
        add(
            "import.note",
            "other_decimal_mark count decimal",
            "events_are_a_guess",
            "subject_repeated column subject group",
        )
        // The spread array of `DataException.Reason` keys comes first, then `cannot_read`; all of
        // them land under `unreadable` with the single fact `name`.
        add("unreadable", *DataException.Reason.entries.map { "${it.id} name" }.toTypedArray(), "cannot_read name")
        add(
            "import.failed",
            "cannot_write name",
            "already_exists name",
            "invalid_name name",
            "read_only name",
            "invalid_recipe name",
            "too_large name",
            "unknown_kind name",
            "changed_on_disk name",
        )
    }

    private fun choosing(addLines: (String, Array<out String>) -> Unit) {
        fun add(prefix: String, vararg lines: String) = addLines(prefix, lines)
        // Every `fact` message carries a count and the names, plus per-name counts; two factors
        // add conditions.
        add(
            "fact",
            "groups count names counts",
            "conditions count names counts",
            "two_factors count names conditions counts",
            "curves count names counts",
        )
        // Some keys are dotted variants of another key, such as `t_test.welch` beside `t_test`.
        // They are separate entries and do not clash.
        add(
            "test",
            "t_test.welch",
            "t_test.student",
            "t_test",
            "mann_whitney",
            "paired_t_test",
            "wilcoxon_signed_rank",
            "one_way_anova",
            "one_way_anova.welch",
            "kruskal_wallis",
            "two_way_anova type",
            "two_way_anova.main_effects type",
            "pearson",
            "spearman",
            "log_rank",
        )
        add("fit", "linear", "linear.through_origin", "four_pl")
        // `dunn` carries a `correction` fact, and no other `then` key carries any facts.
        add("then", "tukey", "dunnett", "sidak", "bonferroni", "dunn correction", "line", "line.through_origin")
        add(
            "compared",
            "all_pairs control count",
            "vs_control control count",
            "pairs control count",
            "groups_within_conditions count",
            "groups_within_conditions.vs_control control count",
            "conditions_within_groups count",
            "conditions_within_groups.vs_control control count",
            "all_cells count",
        )
        // Both sides carry the two compared names, `first` and `second`.
        add("side", "less first second", "greater first second")
        add(
            "assumes",
            "normal",
            "normal_equal_spread",
            "normal_differences",
            "symmetric_differences",
            "order_only",
            "order_only_rising",
            "normal_straight",
            "straight_line",
            "sigmoid",
            "same_censoring",
        )
        add(
            "refusal",
            "too_few_values n needed",
            "too_few_values_in_all n needed",
            "empty_cell",
            "needs_three_groups count",
            "needs_three_conditions count",
        )
        add(
            "choice",
            "normal_not_seen_in_few n",
            "normal_look_at_the_points n",
            "pick_a_pair",
            "one_group",
            "one_factor_only",
            "more_than_two_conditions count",
            "comparisons_after_welch",
            "comparisons_without_interaction",
            "no_rank_test_for_two_factors",
            "two_factors_independent",
            "dose_response_is_a_fit",
            "panels_have_no_test",
            "no_line_in_time_course",
            "time_course_compares_nothing",
            "log_rank_is_overall count",
            "kind_not_known_yet",
            "error_of_the_mean",
            "no_width journal width",
            "needs_subject_column",
            "no_prediction_band",
            "survival_is_linear",
            "not_above_zero",
            "nothing_left",
        )
        // The first word is the key and the rest are facts, even when the statistic shares the
        // key's name. For example, `t df t p` gives `result.t` with facts {df, t, p}. For some of
        // these keys the `optional` table marks p, series, unit or name as facts that may be
        // absent.
        add(
            "result",
            "t df t p",
            "u u p",
            "v v p",
            "f df1 df2 f p",
            "h df h p",
            "chi df chi p",
            "term.group name df1 df2 f p",
            "term.condition name df1 df2 f p",
            "term.interaction name df1 df2 f p",
            "r r p series",
            "rho rho p series",
            "comparison of against p",
            "line slope r2 p series",
            "line.through_origin slope p series",
            "ec50 value unit series",
            "ic50 value unit series",
        )
    }

    private fun editing(addLines: (String, Array<out String>) -> Unit) {
        fun add(prefix: String, vararg lines: String) = addLines(prefix, lines)
        add(
            "setting",
            "not_for_kind kind",
            "names_have_no_unit",
            "no_centre_in_scatter",
            "box_has_quartiles",
            "centre_only_without_points",
            "no_test",
            "no_line",
            "width_is_given mm",
            "points_are_hidden",
            "colour_is_the_group",
            "violin_has_no_whiskers",
            "axis_of_names",
            "linear_axis_only",
        )
        // `out_of_range` and `not_above` both carry `least` and `most`. For `typed.not_above`, the
        // `optional` table lets both be missing.
        add(
            "typed",
            "not_a_number text",
            "thousands text",
            "not_a_colour text",
            "empty",
            "out_of_range least most",
            "not_above least most",
            "whole_number",
            "flat_curve",
            "not_on_log_axis",
            "axis_ends min max",
            "letter_too_long",
        )
        // Each `also` message names the setting and what it `was` before. The `width` message
        // carries the journal instead of a setting.
        add(
            "also",
            "error_of_the_mean setting was",
            "width journal was",
            "linear_axis_only setting was",
            "not_on_log_axis setting was",
            "doses_are_logs setting was",
            "no_line_in_time_course setting was",
            "no_line setting was",
            "points_shown setting was",
        )
        add(
            "kind",
            "columns_read_anew kind",
            "no_columns kind",
            "needs_part kind part",
            "pools column kind",
            "subject_twice column row text",
            "data_do_not_fit kind problem column row text",
        )
        // Each `dropped` key names what was removed. `subject` carries no facts.
        add("dropped", "labels names", "exclude count reasons", "subject", "test name", "fit model", "setting setting was")
        // Each `RecordException.Reason` gives `edit.refused.<id>` with a `detail` fact. The fixed
        // keys after it must not equal any of those ids.
        add(
            "edit.refused",
            *RecordException.Reason.entries.map { "${it.id} detail" }.toTypedArray(),
            "recipe_broken",
            "data_not_read",
            "no_place",
            "no_such_group name",
            "no_reason",
            "no_panels",
            "no_data_file",
            "legend_unreadable",
            "mark_lines",
            "cannot_write",
        )
        add("read_only", "gone name", "newer_version name", "not_readable name")
        // This uses the same enum as `edit.refused` but a different prefix, so the two groups do
        // not collide.
        add("save.failed", *RecordException.Reason.entries.map { "${it.id} detail" }.toTypedArray(), "cannot_write detail")
        add("save", "waiting")
        // The link keys use the bare enum ids with no facts.
        add("link.refused", *RecordException.Reason.entries.map { it.id }.toTypedArray(), "cannot_be_drawn", "cannot_write")
        add("panel", "none", "not_there figure", "not_readable figure", "of_panels figure", "there_already figure")
        add(
            "replace.failed",
            *DataException.Reason.entries.map { "${it.id} file" }.toTypedArray(),
            "cannot_write file",
        )
        add("replace", "not_in_data file", "other_kind file name")
        add("fix", "take_data", "write value", "reset setting", "choose_test")
    }

    private fun finding(addLines: (String, Array<out String>) -> Unit) {
        fun add(prefix: String, vararg lines: String) = addLines(prefix, lines)
        // This string is appended to every `finding` line, so every finding key ends with the
        // facts key, row, column and suggestion on top of its own facts.
        val common = "key row column suggestion"
        add(
            "finding",
            "no_figure name $common",
            "newer_version $common",
            "recipe_schema $common",
            "recipe_parser $common",
            "recipe_check $common",
            "no_data_file file $common",
            "no_data $common",
            "data_unreadable $common",
            "data_changed file $common",
            "panels_in_panels panel $common",
            "failed $common",
            "cannot_write $common",
            "script_data_form $common",
            "script_data_changed $common",
            "n_is_not_given $common",
            "test_of_repeated_measures n_is $common",
            "n_is_not_the_number_of_subjects group subject $common",
            "unknown_colour_group text $common",
            "legend_language_not_ready language $common",
            "font_not_used asked used $common",
            "script_not_ready $common",
            "negative_time text count $common",
            "negative_dose text count $common",
            "not_on_log_axis text count $common",
            "error_bar_below_log_axis $common",
            "too_many_comparisons count limit $common",
        )
        // Every data problem kind also carries the raw `text` and a `looks_like` fact.
        add("finding", *DataProblem.Kind.entries.map { "${it.id} text looks_like $common" }.toTypedArray())
        // The `DataException.Reason` ids are reused under `finding`, so none may match a fixed
        // finding key or a `DataProblem.Kind` id.
        add("finding", *DataException.Reason.entries.map { "${it.id} $common" }.toTypedArray())
        // This maps only some plot reasons to extra facts; the rest get an empty string.
        val plot = mapOf(
            PlotException.Reason.NoPresetWidth to "journal width",
            PlotException.Reason.MissingGlyph to "font characters text",
            PlotException.Reason.FontEmbeddingNotPermitted to "font",
            PlotException.Reason.TooManyTicks to "axis every count",
        )
        // This uses `code`, not `id`. For a reason missing from `plot`, the line becomes `<code>
        // key row column suggestion`, and the double space is filtered out when the line is split.
        add(
            "finding",
            *PlotException.Reason.entries.map { "${it.code} ${plot[it] ?: ""} $common" }.toTypedArray(),
        )
        add(
            "finding",
            "second_font_used font second $common",
            "font_substituted asked used $common",
            "font_not_in_journal_list journal taken used $common",
            "width_above_maximum journal value limit $common",
            "width_below_minimum journal value limit $common",
            "height_above_maximum journal value limit $common",
            "text_below_minimum journal value limit $common",
            "text_above_maximum journal value limit $common",
            "symbol_below_minimum journal value limit $common",
            "points_overlap $common",
            "too_few_for_violin $common",
            "unpaired_values $common",
            "values_outside_axis count $common",
            "title_too_long $common",
        )
        // The stats reasons are added here and again below under `refused`. The two prefixes
        // differ, so they do not clash.
        add(
            "finding",
            *StatsException.Reason.entries.map { "${it.id} $common" }.toTypedArray(),
        )
        // The union of refusal ids and stats ids is made distinct before adding, so an id in both
        // enums yields one `refused` key instead of a duplicate failure. Each key has the facts
        // step and place, plus the extras listed here. For example, `NeedsTwoGroups` gives
        // `refused.<id>` with {step, place, count, of}.
        val more = mapOf(
            RefusalReason.NeedsTwoGroups.id to "count of",
            RefusalReason.NeedsThreeGroups.id to "count",
            RefusalReason.NeedsThreeConditions.id to "count",
            RefusalReason.UnknownGroup.id to "text",
            RefusalReason.ErrorBarNeedsMean.id to "error",
        )
        (RefusalReason.entries.map(RefusalReason::id) + StatsException.Reason.entries.map(StatsException.Reason::id)).distinct()
            .forEach { add("refused", "$it step place ${more[it] ?: ""}") }
    }

    private fun paper(addLines: (String, Array<out String>) -> Unit) {
        fun add(prefix: String, vararg lines: String) = addLines(prefix, lines)
        // Nested names like `text.range` become keys such as `journal.text.range`, with facts
        // {font, low, high}.
        add(
            "journal",
            "text.range font low high",
            "text.smallest font low",
            "text.largest font high",
            "font_only fonts",
            "embedded",
            "embedded_not_outlined",
            "lines.range low high",
            "lines.thinnest low",
            "lines.thickest high",
            "symbols low",
            "no_minor_ticks",
            "highest mm",
            "letters case bold size",
            "colour mode",
        )
        // `data_outside` carries a `files` fact, and `journal_does_not_take` carries the journal
        // and the format.
        add("export", "journal_does_not_take journal format", "nothing_chosen", "not_drawn", "nothing_written", "data_outside files")
    }
}
