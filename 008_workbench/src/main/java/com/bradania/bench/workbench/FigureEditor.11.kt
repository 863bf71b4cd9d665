package com.bradania.bench.workbench

import com.bradania.bench.figures.DrawnFigure
import com.bradania.bench.figures.FigureEngine
import com.bradania.bench.figures.RenderOptions
import com.bradania.bench.figures.RenderReport
import com.bradania.bench.plot.text.LabelMarkup
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.RecipeData
import com.bradania.bench.records.ResearchFolder
import java.nio.file.Path
import java.util.Locale

class FigureEditor(
    val desk: Workbench,
    private val name: String,
) {
    private class Doc(
        val recipe: FigureFile,
        val own: String,
    )

    private var base: FigureFile? = null
    private var doc: Doc? = null
    private var recipe: Recipe? = null

    private var theirs: FigureFile? = null
    private var isGone: Boolean = false

    /**
     * What an outside change asks of the pane: a removed file, or another app's version with
     * what moved on both sides and on theirs; null while nothing changed outside.
     */
    private fun outsideView(): OutsideChange? {
        // A removed file takes precedence over any held outside version, so no merge is offered
        // for a file that no longer exists.
        if (isGone && doc != null) return OutsideChange(false, true, emptyList(), emptyList(), null)
        val file = theirs ?: return null
        val base = base
        // A document is assumed to be open whenever an outside version is held; without one this
        // throws.
        val doc = doc!!
        val changes =
            Merge.Both(
                base,
                doc.recipe,
                file,
            )
        return OutsideChange(
            file.recipe != null,
            false,
            changes.byBoth,
            changes.byThem,
            if (file.isNewer()) {
                // The newer-version note is set only when the outside file reports itself as
                // newer; otherwise the last field is null.
                message("read_only.newer_version", "name" to name)
            } else {
                null
            },
        )
    }

    /** How many of the file's rows the current step uses, and the rows left out. */
    private class DataUsed(
        val rowsUsed: Int,
        val rowsInFile: Int,
        val leftOut: List<LeftOutView>,
    )

    private companion object {
        /** The kinds that can stand on their own: every kind but panels, in their own order. */
        val KINDS: List<FigureKind> = FigureKind.entries - FigureKind.Panels

        /**
         * Moves a named group to a rank, leaving every other name in its own order; a list
         * without the name comes back as it is.
         */
        private fun moveGroupMoved(
            group: String,
            to: Int,
            names: List<String>,
        ): List<String> {
            if (group !in names) return names
            val moved = (names - group).toMutableList()
            // The rank is clamped against the list without the group. For [a,b,c], moving a to 9
            // clamps to 2 and gives [b,c,a].
            moved.add(to.coerceIn(0, moved.size), group)
            return moved
        }

        /** A number in bare form: digits with an optional sign, decimals and exponent. */
        val NUMBER = Regex("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")

        /** A number with a thousands separator: an optional sign (plus, minus or U+2212), one to
         * three leading digits, a comma and three more digits (`12,345`). */
        val THOUSANDS = Regex("[+\u2212-]?[1-9][0-9]{0,2},[0-9]{3}")

        /** A colour in recipe form (#RRGGBB). */
        val COLOUR = Regex("#[0-9A-Fa-f]{6}")

        val EACH_A_STEP = setOf("molarity", "mole-fraction")

        /** The data file a recipe names, found from the figure's folder, or null without one. */
        private fun sourcesData(
            figures: Path,
            figure: String,
            recipe: Recipe?,
        ): Path? =
            recipe?.data?.let {
                // When the research folder does not resolve the name, the plain normalized path
                // beside the figure is used.
                ResearchFolder.fileAt(figures.resolve(figure), it.file)
                    ?: figures.resolve(figure).resolve(it.file).normalize()
            }

        /**
         * Whether `file` is absolute or, read from the figure's folder, reaches outside the
         * research folder's `root`; a path that cannot be read counts as inside.
         */
        private fun dataOutsideIsOutside(
            editor: FigureEditor,
            figures: Path,
            figure: String,
            file: String,
        ): Boolean =
            runCatching {
                // normalize collapses "..", so "../../x" is judged by where it lands. Path.of may
                // throw on an unreadable string, and that case yields false.
                Path.of(file).isAbsolute ||
                    !figures.resolve(figure).resolve(file).normalize().startsWith(editor.desk.folder.root)
            }.getOrDefault(false)

        /** Runs one edit step and reports it as taken. */
        private fun editAndTrue(
            step: (RecipeEdit).() -> Unit,
            edit: RecipeEdit,
        ): Boolean {
            edit.step()
            return true
        }

        private fun <T : Any> setSetting(
            setting: Setting<T>,
            value: T,
            edit: RecipeEdit,
        ) {
            edit.set(setting, value)
        }

        private fun <T> resetSetting(
            setting: Setting<T>,
            edit: RecipeEdit,
        ) {
            edit.reset(setting)
        }

        /** A group's relabel: keyed by the name [recipeLabels] settled on (the recipe's own `data`
         * spelling, or the cleaned default), so a rename lands on the key in play; a blank or
         * unchanged name clears the override instead of writing the default back. */
        private fun setLabel(
            editor: FigureEditor,
            group: String,
            label: String?,
            edit: RecipeEdit,
        ) {
            // Matching by the cleaned name makes a rename update the key the recipe already
            // spells, rather than adding a second key.
            val stanza =
                editor.recipeLabels().keys.firstOrNull { DelimitedText.name(it) == group }
                    ?: group
            // A label equal to the escaped group name is the default, so it clears the override.
            if (label.isNullOrBlank() || label == LabelMarkup.escape(group)) {
                edit.remove("data", "labels", stanza)
            } else {
                edit.set("data", "labels", stanza, label)
            }
        }

        /** Drops a picked colour, so the line is drawn by the rule again. */
        private fun removeColour(
            key: String,
            edit: RecipeEdit,
        ) {
            edit.remove("style", "colors", key)
        }

        /** Records a picked colour for a key, in upper-case hex. */
        private fun setColour(
            key: String,
            hex: String,
            edit: RecipeEdit,
        ) {
            // Locale.ROOT keeps the upper-casing the same whatever the default locale is.
            edit.set("style", "colors", key, hex.uppercase(Locale.ROOT))
        }

        /**
         * A curve dropped at a rank: [moveGroupMoved] on both the groups and the conditions,
         * written together as the recipe's `order`.
         */
        private fun moveGroup(
            groups: List<String>,
            conditions: List<String>,
            group: String,
            to: Int,
            edit: RecipeEdit,
        ) {
            // A name that is both a group and a condition appears in both moved lists, so only its
            // first place, among the groups, is kept.
            edit.set("data", "order", (moveGroupMoved(group, to, groups) + moveGroupMoved(group, to, conditions)).distinct())
        }

        private fun setKind(
            plan: KindPlan,
            edit: RecipeEdit,
        ) {
            edit.setKind(plan)
        }

        /** A chosen kind, applied as one edit step. */
        private fun chooseKind(
            plan: KindPlan,
            edit: RecipeEdit,
        ): Boolean {
            edit.setKind(plan)
            return true
        }

        /** A chosen model, applied as one edit step. */
        private fun chooseCandidate(
            candidate: Candidate,
            edit: RecipeEdit,
        ): Boolean {
            edit.choose(candidate)
            return true
        }

        /** "Say no" to the test. */
        private fun noTest(edit: RecipeEdit) {
            edit.noTest()
        }

        /** Counts a word as missing: added, trimmed, to the recipe's missing words, unless a word
         * of the same name is there already, in which case nothing is written. */
        private fun countAsMissing(
            editor: FigureEditor,
            word: String,
            edit: RecipeEdit,
        ) {
            // With no missing list in the recipe, the defaults are the starting point, so the
            // first added word is written together with them.
            val current = editor.recipe?.data?.missing ?: RecipeData.MISSING
            // Both sides are compared by their cleaned names, so a word differing only in spelling
            // form is not added twice.
            if (current.none { DelimitedText.name(it) == DelimitedText.name(word) }) {
                edit.set("data", "missing", current + word.trim())
            }
        }

        /** Leaving a row out, by hand: remembered by its place in the file, an optional column and
         * a reason, replacing any earlier entry for the same place. */
        private fun leaveOut(
            editor: FigureEditor,
            row: Int,
            column: String?,
            reason: String,
            edit: RecipeEdit,
        ) {
            val entry =
                buildMap {
                    put("row", row)
                    // A null column is left out of the entry rather than stored as null.
                    column?.let { put("column", it) }
                    put("reason", reason.trim())
                }
            // Any entry at the same row and column is dropped first, so each place has one entry
            // and the newest goes last.
            val kept = editor.excluded().filterNot { editor.isAt(it, row, column) }
            edit.set("data", "exclude", kept + entry)
        }

        /** Taking a left-out row back in: drop it from the list; an empty list is no entry at all. */
        private fun takeInAgain(
            editor: FigureEditor,
            row: Int,
            column: String?,
            edit: RecipeEdit,
        ) {
            val kept = editor.excluded().filterNot { editor.isAt(it, row, column) }
            // Removing the last entry drops the exclude key instead of writing an empty list.
            if (kept.isEmpty()) edit.remove("data", "exclude") else edit.set("data", "exclude", kept)
        }

        /** Writes the whole panel list into the recipe. */
        private fun setPanels(
            new: List<Map<String, Any>>,
            edit: RecipeEdit,
        ) {
            edit.set("panels", new)
        }

        private fun addPanel(
            figure: String,
            list: List<Map<String, Any>>,
        ): List<Map<String, Any>> = list + mapOf("figure" to figure)

        private fun removePanel(
            index: Int,
            list: List<Map<String, Any>>,
        ): List<Map<String, Any>> = if (index !in list.indices) list else list.filterIndexed { i, _ -> i != index }

        private fun movePanel(
            from: Int,
            to: Int,
            now: List<Map<String, Any>>,
        ): List<Map<String, Any>> {
            // This early return also covers an empty list, where coerceIn(0, -1) would throw.
            if (from !in now.indices) return now
            val moved = now.toMutableList()
            // The target is clamped before the removal runs, against the full size. For [A,B,C],
            // moving 0 to 5 clamps to 2, and A is then appended to [B,C], giving [B,C,A].
            moved.add(to.coerceIn(0, moved.size - 1), moved.removeAt(from))
            return moved
        }

        /**
         * Relabels a panel, or un-relabels it: a blank entry drops the `label` key, any other
         * entry is stored trimmed. */
        private fun setPanelLetter(
            index: Int,
            letter: String?,
            now: List<Map<String, Any>>,
        ): List<Map<String, Any>> =
            now.mapIndexed { i, p ->
                when {
                    i != index -> p
                    letter.isNullOrBlank() -> p - "label"
                    else -> p + ("label" to letter.trim())
                }
            }

        /** "Looked right": drops the recipe's draft mark. */
        private fun confirmDraft(edit: RecipeEdit) {
            edit.remove("draft")
        }

        private fun drawn(
            editor: FigureEditor,
            now: Recipe,
            engine: FigureEngine,
        ): DrawnFigure = engine.draw(editor.name, now)

        private fun render(
            editor: FigureEditor,
            options: RenderOptions,
            engine: FigureEngine,
        ): RenderReport = engine.render(editor.name, options)
    }
}
