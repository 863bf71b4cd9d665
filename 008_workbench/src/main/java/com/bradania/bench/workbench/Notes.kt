package com.bradania.bench.workbench

import com.bradania.bench.figures.Finding
import com.bradania.bench.figures.Refusal
import com.bradania.bench.figures.RefusalReason
import com.bradania.bench.plot.PlotException
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Near
import com.bradania.bench.records.Recipe

// Everything the user may be told about one figure reduced to [Note]s the panel renders
// without interpretation, each carrying, when one exists, the concrete [Fix] that can be
// applied instead of only describing.
internal object Notes {

    /**
     * Findings come first, then refusals, each in input order.
     */
    fun of(
        name: String,
        recipe: Recipe?,
        findings: List<Finding>,
        refusals: List<Pair<String, Refusal>>,
        facts: DataFacts?,
        last: String? = null,
    ): List<Note> = findings.map { of(name, recipe, it, last) } +
        refusals.map { (figure, refusal) -> of(name, recipe, figure, refusal, facts) }

    // An error finding with no row or column and no key of its own, or an InvalidSpec,
    // points at the setting the last edit touched; otherwise it points at its own key.
    private fun of(name: String, recipe: Recipe?, f: Finding, last: String?): Note {
        // Findings from other figures are still listed and tagged with their figure, but they get
        // no edit, test or reset fixes.
        val isOwn = f.figure == name
        // When last is null, takeIf yields null and the note falls back to the finding's own key.
        val place = last.takeIf {
            f.severity == Finding.Level.Error && f.row == null && f.column == null &&
                (f.key == null || f.code == PlotException.Reason.InvalidSpec.code)
        } ?: f.key
        val fixes = buildList {
            // Taking the data is offered whatever figure the finding belongs to.
            if (f.code == "data_changed") add(Fix(message("fix.take_data"), Fix.Action.TakeData))
            // Only offered for a figure's own setting: another figure's recipe is not ours
            // to rewrite.
            if (isOwn && f.suggestion != null && f.key != null) {
                add(Fix(message("fix.write", "value" to f.suggestion), Fix.Action.Edit { correct(f) }))
            }
            // Too many comparisons: offer choosing another test.
            if (isOwn && f.code == "too_many_comparisons") {
                add(Fix(message("fix.choose_test"), Fix.Action.ChooseTest))
            }
            // A schema error inside an optional section: offer to remove the setting, up to
            // its first list index.
            val key = f.key
            if (isOwn && f.code in SCHEMA && key != null) {
                val parts = key.split('.')
                // Needs at least a section and a setting, so a bare top-level section is never
                // removed.
                if (parts.size >= 2 && parts[0] in OPTIONAL) {
                    // Keeps segments before the first numeric one, so "style.series.2.color"
                    // becomes "style.series", removing the whole list entry's parent setting.
                    val path = parts.takeWhile { it.toIntOrNull() == null }
                    add(
                        Fix(
                            message("fix.reset", "setting" to path.joinToString(".")),
                            Fix.Action.Edit {
                                remove(path)
                                true
                            },
                        ),
                    )
                }
            }
            // An unknown colour group with no candidate: offer to drop its colour override.
            if (isOwn && f.code == "unknown_colour_group" && f.suggestion == null) {
                (f.values["text"] as String?)?.let { group ->
                    add(
                        Fix(
                            message("fix.reset", "setting" to "style.colors"),
                            Fix.Action.Edit {
                                // Removes only this group's override, although the message names
                                // the whole style.colors setting.
                                remove("style", "colors", group)
                                true
                            },
                        ),
                    )
                }
            }
        }
        val level = if (f.severity == Finding.Level.Error) Note.Level.Error else Note.Level.Notice
        // Localisable message carried beside the raw text.
        val msg = CoreMessages.of(f)
        return Note(level, msg, place?.let { setting(it, recipe) }, f.figure.takeUnless { isOwn }, f.row, f.column, fixes, f.message)
    }

    // Top-level recipe sections a schema fix may remove settings from.
    private val OPTIONAL = setOf("summary", "test", "style", "legend", "export", "layout")

    // Links the note to the setting's id as the panel shows it, or the raw key when no
    // setting matches.
    private fun setting(key: String, recipe: Recipe?): String = Settings.of(key, recipe)?.id ?: key

    private fun of(name: String, recipe: Recipe?, figure: String, r: Refusal, facts: DataFacts?): Note {
        // Placed by the step, not the reason.
        val place = when (r.step) {
            // Summary refusals point at the error setting, which is also what the error-bar fix
            // removes.
            Refusal.Step.Summary -> Settings.error.id
            Refusal.Step.Test, Refusal.Step.Comparisons -> "test"
            Refusal.Step.Fit -> "fit"
        }
        val fixes = buildList {
            if (figure == name) {
                // The guess is offered only when a control is set, is not among the known names,
                // and Near.name finds a candidate.
                if (r.reason == RefusalReason.UnknownGroup.id && facts != null && recipe != null) {
                    // Group and condition names both count as valid controls.
                    val known = facts.groups + facts.conditions
                    val control = recipe.test.control
                    if (control != null && control !in known) {
                        Near.name(control, known)?.let { guess ->
                            add(
                                Fix(
                                    message("fix.write", "value" to guess),
                                    Fix.Action.Edit {
                                        set(arrayOf("test", "control"), guess)
                                        true
                                    },
                                ),
                            )
                        }
                    }
                }
                // Test and comparison refusals, and fit refusals on XY figures, offer
                // choosing another test.
                if (r.step == Refusal.Step.Test || r.step == Refusal.Step.Comparisons ||
                    (r.step == Refusal.Step.Fit && recipe?.kind == FigureKind.Xy)) {
                    add(Fix(message("fix.choose_test"), Fix.Action.ChooseTest))
                }
                // An error bar that needs a mean: offer to remove the error setting.
                if (r.reason == RefusalReason.ErrorBarNeedsMean.id) {
                    add(
                        Fix(
                            message("fix.reset", "setting" to Settings.error.id),
                            Fix.Action.Edit {
                                remove("summary", "error")
                                true
                            },
                        ),
                    )
                }
            }
        }
        // Refusals are always notices, never errors.
        val level = Note.Level.Notice
        val msg = CoreMessages.of(r)
        // Refusals carry no row or column, and the figure name is only given for another figure.
        return Note(level, msg, place, figure.takeUnless { it == name }, null, null, fixes, r.detail)
    }
    // Finding codes for recipe schema errors.
    private val SCHEMA = setOf("recipe_schema")
}
