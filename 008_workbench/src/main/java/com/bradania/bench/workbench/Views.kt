package com.bradania.bench.workbench

import com.bradania.bench.figures.Output
import com.bradania.bench.plot.preset.PanelLetters
import com.bradania.bench.plot.scene.Palette
import com.bradania.bench.records.ColorBy
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.ExportFormat
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FitModel
import com.bradania.bench.records.LegendDocument
import com.bradania.bench.records.Recipe
import com.bradania.bench.records.TestName

/** The rows and figures that show what the recipe holds, computed from the recipe and the facts
 *  about its data. */
object Views {

    /** The rows of the groups (or conditions); empty without facts or without data in the recipe. */
    fun groups(
        now:         Recipe?,
        facts:       DataFacts?,
        typed:       Map<String, Typed>,
        isConditions: Boolean,
    ): List<GroupRow> {
        // Nothing is shown until the facts, the recipe and its data are all present.
        val known  = facts ?: return emptyList()
        val recipe = now ?: return emptyList()
        if (recipe.data == null) return emptyList()
        // A grouped figure counts a row over every value of the other axis; otherwise the other
        // axis is the empty string.
        fun count(group: String): Int =
            if (isConditions)
                if (recipe.kind == FigureKind.Grouped)
                    known.groups.sumOf { known.count(it, group) }
                else known.count("", group)
            else
                if (recipe.kind == FigureKind.Grouped)
                    known.conditions.sumOf { known.count(group, it) }
                else known.count(group, "")
        // Keys use the same naming as the labels below, so both can be compared by name.
        // Uppercasing makes a typed colour read the same whatever its case.
        val colours = recipe.style.colors.mapKeys { DelimitedText.name(it.key) }
                                         .mapValues { it.value.uppercase() }
        // Both Palette types share a simple name, so the full names keep the recipe's setting
        // apart from the scene's colour cycles.
        val cycle   = if (recipe.style.palette == com.bradania.bench.records.Palette.Grayscale) com.bradania.bench.plot.scene.Palette.grayscale
                      else com.bradania.bench.plot.scene.Palette.okabeIto
        // Automatic colours only when the figure colours by group, and for conditions only in a
        // paired figure.
        val wantsColor = (!isConditions || recipe.kind == FigureKind.Paired) &&
                         recipe.style.colorBy == ColorBy.Group
        // The data was checked for null above.
        val labels = recipe.data!!.labels.keys.map(DelimitedText::name)

        // The index counts every arranged row, so a row with a typed colour still uses up its
        // palette slot: with three rows and the second typed, the third gets cycle colour 2, not
        // 1. Colours follow the arranged order, not the order in the facts.
        return known.arranged(if (isConditions) known.conditions else known.groups, recipe).mapIndexed { i, group ->
            GroupRow(
                name    = group.name,
                label   = group.label,
                isOwnLabel = group.name in labels,
                // A typed colour wins; otherwise the palette supplies one when colours are automatic.
                // `explicit` says whether the colour was typed.
                colour  = colours[group.name] ?: if (wantsColor) cycle.color(i).hex else null,
                isOwnColour = group.name in colours,
                n       = count(group.name),
                typedColour = typed["style.colors.${group.name}"],
            )
        }
    }

    fun analysis(
        now:        Recipe?,
        facts:      DataFacts?,
        of:         Recipe?,
        numbers:    List<Message>?,
    ): Analysis {
        val recipe    = now ?: return Analysis.None
        val requested = recipe.test.name != TestName.None || recipe.fit.model != FitModel.None
        if (!requested) return Analysis.None

        // A candidate is used only when the answers leave exactly one, and it is the test the
        // recipe names.
        val candidate: Candidate? =
            facts?.shape(recipe)
                ?.let { TestChoice(it, TestAnswers.of(recipe)).candidates }
                ?.singleOrNull()
                ?.takeIf { (it.test?.get("name") ?: TestName.None.id) == recipe.test.name.id }

        // The numbers are shown only when they were computed for the same kind, test, fit and data.
        val match = of != null &&
                    of.kind       == recipe.kind &&
                    of.test       == recipe.test &&
                    of.fit        == recipe.fit &&
                    of.data       == recipe.data

        // Without a single matching candidate, the name falls back to the message for the test, or
        // for the fit when no test is named.
        return Analysis.Chosen(
            id       = candidate?.id,
            name     = candidate?.name ?: message(
                           if (recipe.test.name == TestName.None) "fit.${recipe.fit.model.id}"
                           else "test.${recipe.test.name.id}"),
            then     = candidate?.then,
            compared = candidate?.compared,
            side     = candidate?.side,
            result   = numbers?.takeIf { match && it.isNotEmpty() },
        )
    }

    /** The legend of the figure: its status, the text shown, and the generated text when it is
     *  offered in place of what is shown. */
    fun legend(
        now:         Recipe?,
        generated:   RichText,
        isOfBefore:  Boolean,
        file:        LegendDocument,
        own:       String,
        ownOutside: String?,
    ): LegendView {
        val region  = file.region
        // Order matters: a recipe with the legend turned off reports Off even when the file is
        // unreadable, and readability is checked before the region.
        val status  = when {
            now?.legend?.auto == false -> LegendStatus.Off
            file.text == null          -> LegendStatus.Unreadable
            // A file without a region that is blank counts as Automatic; one with text but no
            // region is NoPart. The text is known to be non-null here because the line above
            // caught null.
            region == null             -> if (file.text!!.isBlank()) LegendStatus.Automatic
                                          else                       LegendStatus.NoPart
            region.isUntouched         -> LegendStatus.Automatic
            else                       -> LegendStatus.EditedByHand
        }
        val text    = when (status) {
            LegendStatus.Automatic    -> generated
            // The text of the region as it was edited.
            LegendStatus.EditedByHand -> RichText.of(region!!.text)
            // The legend stays in the file but is no longer generated.
            LegendStatus.Off          -> region?.text?.let { RichText.of(it) } ?: RichText.empty
            LegendStatus.NoPart, LegendStatus.Unreadable -> RichText.empty
        }
        // The generated text is offered only where it is not already shown.
        val isOffered = (status == LegendStatus.EditedByHand || status == LegendStatus.NoPart)
                        && !generated.isEmpty()
        return LegendView(
            status     = status,
            text       = text,
            offered    = if (isOffered) generated else null,
            isOfBefore = status == LegendStatus.Automatic && isOfBefore,
            ownBefore  = file.ownBefore,
            own        = own,
            ownOutside = ownOutside,
        )
    }

    /** The panels of a compound figure, each with the title and kind of its figure. A panel whose
     *  figure is not among `figures` is still a row. `problems` maps the name of a referenced figure
     *  to the message for it. */
    fun panels(
        now:      Recipe,
        name:     String,
        letters:  PanelLetters?,
        figures:  List<FigureChoice>,
        problems: Map<String, Message>,
    ): PanelsView {
        val rows = now.panels.mapIndexed { i, panel ->
            val own = figures.firstOrNull { it.name == panel.figure }
            // The fallback letter wraps after 26 panels, so the panel at index 26 is labelled "a"
            // again.
            PanelRow(
                // The recipe's label overrides; otherwise the letters of the preset, then the position.
                figure    = panel.figure,
                letter    = panel.label ?: letters?.letter(i) ?: ('a' + (i % 26)).toString(),
                isOwnLetter = panel.label != null,
                title     = own?.title,
                kind      = own?.kind,
                problem   = problems[panel.figure],
            )
        }

        val offers = figures
            .filter { it.name != name }
            .map { figure ->
                val reason = when {
                    // The checks run in order, so an unreadable figure that is already a panel
                    // reports only that it is not readable.
                    figure.kind == null                     -> "panel.not_readable"
                    // A panel cannot itself be a compound figure.
                    figure.kind == FigureKind.Panels        -> "panel.of_panels"
                    // A figure already in the panels is not offered again.
                    now.panels.any { it.figure == figure.name } -> "panel.there_already"
                    else                                    -> null
                }?.let { message(it, "figure" to figure.name) }
                Offer(figure, reason)
            }

        return PanelsView(rows, offers)
    }

    /** The panel of the export: each output with whether it is chosen and a note on it. */
    fun export(
        now:          Recipe,
        journal:      Journal?,
        chosen:       Set<Output>,
        font:         String?,
        right:        ExportRight?,
        written:      List<String>,
        outside:      List<String>,
        isExporting:  Boolean,
    ): ExportView {
        val rows = Output.entries.map { output ->
            val format = ExportFormat.entries.firstOrNull { it.id == output.id }
            // A journal that refuses the format wins over the note on outside data files. Outputs
            // with no matching export format are never refused.
            val reason =
                if (format != null && journal != null && journal.takes(format) == false)
                    message("export.journal_does_not_take",
                        "journal" to journal.name, "format" to format.id)
                // Scripts name the data files that lie outside.
                else if ((output == Output.RScript || output == Output.PythonScript) && outside.isNotEmpty())
                    Views.outside(outside)
                else null
            OutputView(output, output in chosen, reason)
        }
        // The font the journal's rules are checked against.
        val requirements = now.style.font.family ?: font ?: "Arial"

        // Without a journal there are no rules to check.
        return ExportView(
            outputs      = rows,
            rules        = journal?.rules(requirements, hasPanels = now.kind == FigureKind.Panels) ?: emptyList(),
            journal      = journal,
            right        = right,
            written      = written,
            isExporting  = isExporting,
        )
    }

    /** Names the outside data files, without their directories. */
    fun outside(files: List<String>): Message {
        // Both separators are stripped, so "C:\data\a.csv" and "/home/x/a.csv" both become "a.csv"
        // and are named once.
        val names = files.map { it.substringAfterLast('/').substringAfterLast('\\') }.distinct()
        return message("export.data_outside", "files" to names)
    }

    /**
     * A null format list falls back to the journal's usual format, or to none when the preset has
     * no journal; an empty list stays empty.
     */
    fun chosen(now: Recipe): Set<Output> {
        // Without formats in the recipe, the usual format of the preset's journal.
        val formats = now.export.formats
            ?: listOfNotNull(Journal.of(now.style.preset)?.usualFormat)
        return buildSet {
            // Every format and script id must match an Output, since first throws when none does.
            // The set drops duplicates.
            for (f in formats) add(Output.entries.first { it.id == f.id })
            if (now.export.sourceData) add(Output.SourceData)
            for (s in now.export.scripts) add(Output.entries.first { it.id == s.id })
        }
    }
}
