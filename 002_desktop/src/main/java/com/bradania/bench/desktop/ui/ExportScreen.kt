/*
 * Builds the export screen for one figure: a header, notices, then a layout that puts a preview
 * column beside an export card when wide or stacks them when narrow. Every composable reads from
 * the same FigureState and hands edits to FigureWork through work.did(work.editor...), or hands
 * actions to BenchApp through app.act. When the figure is panels, the preview column also lists
 * its panels and offers reordering, removal and adding, unless the state is read-only. The export
 * card shows journal and width settings, rules, output toggles and the go button, which is gated
 * by ExportRight. Below the button it shows the latest FigureNews or the files already written.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.FigureKind
import com.bradania.bench.workbench.FigureState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.bradania.bench.workbench.ExportRight
import androidx.compose.foundation.background
import androidx.compose.runtime.collectAsState
import com.bradania.bench.desktop.state.FigureNews
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bradania.bench.records.FigureWidth
import com.bradania.bench.workbench.Journal
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.border
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.bench.workbench.OutputView
import com.bradania.bench.workbench.PanelsView
import com.bradania.bench.workbench.Settings
import com.bradania.bench.workbench.ExportView

// Export screen: the figure header, then the notices and the constrained export content.
@Composable
fun ExportScreen(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    work: FigureWork,
    s: FigureState,
    width: Dp,
) {
    val t = words
    // Only FigureKind.Panels counts as panels; this flag decides the back link, the preview height
    // ceiling and which card sits under the preview.
    val isPanels = s.kind == FigureKind.Panels
    // Panels figures get no back control in the header.
    val back: (@Composable () -> Unit)? = if (isPanels) null else {
        { backLink(t, s, app, study, work) }
    }
    Column {
        FigureHeader(app, study, folder, work, s, back, isPanels)

        Column(
            modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FigureNotices(app, study, work, s)

            // BoxWithConstraints supplies the maxWidth that ExportScreenBoxContent uses to choose
            // between the side-by-side and stacked layouts.
            BoxWithConstraints {
                ExportScreenBoxContent(isPanels, app, study, work, s)
            }
        }
    }
}

@Composable
private fun PanelsCard(app: BenchApp, study: Study, work: FigureWork, s: FigureState) {
    val t = words
    // no card until the figure has panels
    val panels = s.panels ?: return
    // Any non-null readOnly value makes the figure read-only, which hides the reorder, remove and
    // add controls further down.
    val isReadOnly = s.readOnly != null
    Card(Modifier.fillMaxWidth(), padding = 20.dp, gap = 10.dp) {
        PanelsCardContent(panels, isReadOnly, t, s, work, app, study)
    }
}

@Composable
private fun Finishing(app: BenchApp, study: Study, work: FigureWork, s: FigureState, modifier: Modifier) {
    val t = words
    // export may be null; finishingBody then draws only the journal and width row and skips
    // everything from the rules on.
    val export = s.export
    val isReadOnly = s.readOnly != null
    Card(modifier, padding = 22.dp, gap = 18.dp) {
        finishingBody(export, s, work, t, isReadOnly, app)
    }
}

/** the right, the number, and what is left of it */
@Composable
private fun rightWords(right: ExportRight?): String {
    val t = words
    // A null right yields an empty string, so the line under the go button stays blank instead of
    // disappearing.
    return when (right) {
        null -> ""
        ExportRight.Pro -> t.ui("export.pro")
        is ExportRight.Free -> t.ui("export.free", "of" to right.of, "n" to right.ordinal, "next" to right.of + 1)
        is ExportRight.FreeAgain -> t.ui("export.freeAgain", "n" to right.ordinal)
        is ExportRight.NeedsPro -> t.ui("export.needsPro", "of" to right.of)
    }
}

// Shows the export result, the pro prompt, the question asked before exporting,
// or the list of files written so far.
@Composable
private fun ExportNews(app: BenchApp, work: FigureWork, written: List<String>) {
    val t = words
    // collectAsState makes this composable recompose whenever work.news emits a new value; the
    // when below picks the view from that latest value.
    val news = work.news.collectAsState().value
    when (news) {
        is FigureNews.Exported -> Column(
            Modifier.fillMaxWidth().background(look.ground, ControlShape).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Say(t.ui("export.done"), style = type.smallStrong)
            // Only the part after the last slash is shown, so "out/fig1.pdf" appears as
            // "fig1.pdf"; the full path is kept for the Show link, which resolves it against the
            // study folder root.
            news.files.forEach { Say(it.substringAfterLast('/'), style = type.small, color = look.ink2) }
            news.notes.forEach { Said(it, style = type.tiny, color = look.ink2) }
            // The Show link opens the first exported file.
            Link(t.ui("export.show"), onClick = {
                news.files.firstOrNull()?.let { app.platform.show(app.getStudy()!!.folder.root.resolve(it)) }
            })
        }
        // The pro prompt can also appear right under the go button when the right is NeedsPro, so
        // both prompts may show at once.
        FigureNews.NeedsPro ->
            BuyPro()
        is FigureNews.AsksFirst -> Ask(
            null,
            plain(t.say(news.why)),
        ) {
            // Either bring the data in first, or export as it is.
            ExportNewsButtons(t, app, work)
        }
        else -> if (written.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Say(t.ui("export.written"), style = type.tinyStrong, color = look.ink2)
                written.forEach { Say(it.substringAfterLast('/'), style = type.tiny, color = look.ink2) }
                // The Show link always opens the first written path, resolved against the current
                // study's folder root.
                Link(t.ui("export.show"), onClick = {
                    app.platform.show(app.getStudy()!!.folder.root.resolve(written.first()))
                })
            }
        }
    }
}

/** Current value of the news state. */
private fun newsValue(news: State<FigureNews>): FigureNews = news.value

/** Open / closed state of the panels picker. */
private fun isPanelsOpen(open: MutableState<Boolean>): Boolean = open.value

/** The other half of [isPanelsOpen]. */
private fun setPanelsOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * Label for a width row; without a journal (or without its mm for this width) the width is
 * named without a size.
 */
private fun widthLabel(journal: Journal?, t: Texts, w: FigureWidth): String {
    val mm = journal?.mm(w)
    val name = t.word("width.${w.id}")
    return if (mm != null) t.ui("export.widthOf", "width" to name, "mm" to mm)
    else t.ui("export.widthNone", "width" to name)
}

@Composable
private fun backLink(t: Texts, s: FigureState, app: BenchApp, study: Study, work: FigureWork) {
    Link(
        text = t.ui("export.back", "name" to plain(s.title ?: s.name)),
        onClick = remember(app, study, work) { { app.act { openBackFigure(study, work) } } },
    )
}

/** The figure's preview sheet; panels get a taller ceiling than other figures. */
@Composable
private fun ColumnScope.cardPreview(s: FigureState, isPanels: Boolean) {
    val preview = s.preview
    val alt = s.title ?: s.name
    // The ceiling passed as most is 900 dp for panels and 560 dp for any other figure.
    PreviewSheet(preview, alt, most = if (isPanels) 900.dp else 560.dp)
}

/** The preview card, followed by the panels card when the figure is panels. */
@Composable
private fun panelsColumn(
    isPanels: Boolean,
    app: BenchApp,
    study: Study,
    work: FigureWork,
    s: FigureState,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), padding = 24.dp, radius = 12.dp) { cardPreview(s, isPanels) }
        // Only panels figures get this card, placed 16 dp below the preview; any other figure can
        // begin a figure of panels with itself as the first.
        if (isPanels) PanelsCard(app, study, work, s)
        else Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            val t = words
            // The button hands makePanelsAndRefuse(study, work) to app.act; the note beside it
            // takes the remaining row width through weight(1f).
            QuietButton(t.ui("export.panels"), height = 40.dp) { app.act { makePanelsAndRefuse(study, work) } }
            Say(t.ui("export.panelsNote"), Modifier.weight(1f), type.small, look.ink2)
        }
    }
}

/** Mindestbreite, ab der Sektion und Abschluss-Panel nebeneinander stehen. */
private val ExportWideMinWidth = 860.dp

@Composable
private fun BoxWithConstraintsScope.ExportScreenBoxContent(
    isPanels: Boolean,
    app: BenchApp,
    study: Study,
    work: FigureWork,
    s: FigureState,
) {
    // The left column is held as a lambda taking a Modifier, so the same panelsColumn serves both
    // layouts with a weight or a full width.
    val left: @Composable (Modifier) -> Unit = { m -> panelsColumn(isPanels, app, study, work, s, m) }
    // At or above 860 dp the two parts sit side by side with weights 3 to 1.5. For example, at
    // 1000 dp the 976 dp left after the 24 dp gap splits into about 651 dp for the preview column
    // and 325 dp for the export card. Below 860 dp they are stacked at full width.
    if (maxWidth >= ExportWideMinWidth) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            left(Modifier.weight(3f))
            Finishing(app, study, work, s, Modifier.weight(1.5f).widthIn(min = 320.dp))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            left(Modifier.fillMaxWidth())
            Finishing(app, study, work, s, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun PanelsCardAddButton(t: Texts, isOpen: MutableState<Boolean>) {
    val s = t.ui("export.addFigure")
    // The lambda only sets the shared state to true; the Menu in PanelsCardContent reads the same
    // MutableState and opens.
    val onClick = remember { { isOpen.value = true } }
    QuietButton(s, Modifier, 40.dp, onClick = onClick)
}

@Composable
private fun ColumnScope.PanelsCardContent(
    panels: PanelsView,
    isReadOnly: Boolean,
    t: Texts,
    s: FigureState,
    work: FigureWork,
    app: BenchApp,
    study: Study,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Heading(
            t.ui("export.panels"),
            Modifier.weight(1f),
            type.reading.copy(fontWeight = FontWeight.SemiBold),
            look.ink,
        )

        // The column count is only offered when the setting isn't refused.
        val columns = s[Settings.panelColumns]?.takeIf { it.refusal == null }
        if (columns != null) {
            SettingRow(
                work,
                columns,
                Modifier.widthIn(max = 160.dp),
                label = t.ui("export.columns"),
                isReadOnly = isReadOnly,
            )
        }
    }

    // The row index is what the move and remove edits address, so it must match the position in
    // panels.rows.
    for ((index, row) in panels.rows.withIndex()) {
        Row(
            Modifier
                .fillMaxWidth()
                .border(1.dp, look.field, ControlShape)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Say(row.letter, null, type.bodyStrong)
            Column(Modifier.weight(1f)) {
                Link(row.figure, style = type.body, onClick = { app.act { openPanelFigure(study, row) } })
                row.title?.let { Marked(it, style = type.tiny, color = look.ink2, maxLines = 1) }
                row.problem?.let { Said(it, style = type.tiny, color = look.ink) }
            }
            // Reorder and remove controls are only shown when the figure can be edited.
            if (!isReadOnly) {
                // At index 0 the up arrow is tinted look.choice and its click does nothing;
                // otherwise it swaps the row with the one above, e.g. index 2 calls movePanel(2,
                // 1).
                SignButton(
                    BenchIcons.Up,
                    t.ui("export.earlier", "name" to row.figure),
                    size = 28.dp,
                    tint = if (index == 0) look.choice else look.ink2,
                ) { if (index > 0) work.did(work.editor.movePanel(index, index - 1)) }
                SignButton(
                    BenchIcons.Down,
                    t.ui("export.later", "name" to row.figure),
                    size = 28.dp,
                    tint = if (index == panels.rows.lastIndex) look.choice else look.ink2,
                ) {
                    // This guard mirrors the up arrow: the last row cannot move down, and it gets
                    // the look.choice tint.
                    if (index < panels.rows.lastIndex) {
                        work.did(work.editor.movePanel(index, index + 1))
                    }
                }
                // Removal goes by index, so it acts on the row as placed when this composition was
                // drawn.
                SignButton(
                    BenchIcons.Close,
                    t.ui("export.removePanel", "name" to row.figure),
                    size = 28.dp,
                    tint = look.ink2,
                ) { work.did(work.editor.removePanel(index)) }
            }
        }
    }

    if (!isReadOnly) {
        // The open flag is remembered as a MutableState object and passed as is to
        // PanelsCardAddButton, so the button can open the menu while onDismiss closes it here.
        val isOpenState = remember { mutableStateOf(false) }
        var isOpen by isOpenState
        // Menu of figures that can be added as panels; a refusal explains why one is unavailable.
        Menu(
            open = isOpen,
            onDismiss = { isOpen = false },
            lines =
                panels.addable.map {
                    // The detail shows the refusal text when there is one, and the figure title
                    // otherwise. Lines that are not offered are disabled, and picking a line adds
                    // the figure as a panel by its name.
                    MenuLine(
                        text = it.value.name,
                        detail = it.refusal?.let { plain(t.say(it)) } ?: it.value.title?.let(::plain),
                        enabled = it.isOffered,
                        onClick = { work.did(work.editor.addPanel(it.value.name)) },
                    )
                },
        ) { PanelsCardAddButton(t, isOpenState) }
    }

    Say(t.ui("export.panelsNote"), null, type.small, look.ink2)
}

/**
 * The chosen width is stored through the editor as the Settings.width value and recorded with
 * work.did.
 */
private fun finishingWidthPicked(work: FigureWork, width: FigureWidth) {
    work.did(work.editor.set(Settings.width, width))
}

/**
 * Switches one output on or off by its output key, recorded through work.did.
 */
private fun finishingOutputToggled(work: FigureWork, output: OutputView, on: Boolean) {
    work.did(work.editor.setOutput(output.output, on))
}

// Body of the export card: the settings rows, the width picker, the rule list,
// the output toggles, the before-paper notes and the go button.
@Composable
private fun ColumnScope.finishingBody(
	export: ExportView?,
	s: FigureState,
	work: FigureWork,
	t: Texts,
	isReadOnly: Boolean,
	app: BenchApp,
) {
	// A row for the journal and width settings, then the rules, the outputs,
	// the before-paper notes and the go button.
	Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
		verticalAlignment = Alignment.Top) {
		// The journal row appears only when the state has a preset setting; weight(1f) shares the
		// row with the width column.
		s.get(Settings.preset)?.let {
			SettingRow(work, it, Modifier.weight(1f), t.ui("export.journal"),
				isReadOnly = isReadOnly)
		}
		val view = s.get(Settings.width)
		// width choices are labelled from the journal
		val journal = s.get(Settings.preset)?.value?.let { Journal.of(it) }
		if (view != null) {
			Column(Modifier.weight(1f),
				verticalArrangement = Arrangement.spacedBy(6.dp)) {
				Say(t.ui("export.width"), style = type.smallStrong)
				// The picker shows "—" while no width is chosen. It is disabled when the figure is
				// read-only or the width setting itself is refused, while each choice can still
				// carry its own refusal text.
				Pick(t.ui("export.width"),
					chosen = view.value?.let { widthLabel(journal, t, it) } ?: "—",
					lines = view.choices.map {
						PickLine(it.value, widthLabel(journal, t, it.value),
							refusal = it.refusal?.let { r -> plain(t.say(r)) })
					},
					modifier = Modifier.fillMaxWidth(),
					isEnabled = !isReadOnly && view.refusal == null,
					onPick = { finishingWidthPicked(work, it) })
				// The idle text, when present, appears under the picker as a small note.
				view.idle?.let { Said(it, style = type.tiny, color = look.ink2) }
			}
		}
	}

	if (export != null) {
		// The rules section appears only when the export names a journal; with a journal but no
		// rules, it shows the no-rules line instead of an empty list.
		export.journal?.let { journal ->
			Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
				Heading(t.ui("export.rules", "journal" to journal.name),
					style = type.bodyStrong, color = look.ink)
				if (export.rules.isEmpty()) Say(t.ui("export.noRules"), style = type.small, color = look.ink2)
				for (rule in export.rules) {
					Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
						Say("•", style = type.small, color = look.ink2)
						Said(rule.text, style = type.small)
					}
				}
			}
		}

		Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
			Heading(t.ui("export.outputs"), style = type.bodyStrong, color = look.ink)
			for (output in export.outputs) {
				// The label key is built from the output's id. The change handler is remembered
				// per work and output, so each toggle keeps a stable lambda across recompositions.
				Tick(t.word("output.${output.output.id}"),
					isOn = output.isChosen,
					isEnabled = !isReadOnly,
					onChange = remember(work, output) {
						{ on: Boolean -> finishingOutputToggled(work, output, on) }
					})
				output.note?.let {
					Said(it, Modifier.padding(start = 28.dp), style = type.tiny, color = look.ink2)
				}
			}
		}

		// The before-paper heading and notes are skipped entirely when the list is empty.
		if (s.beforePaper.isNotEmpty()) {
			Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
				Heading(t.ui("export.beforePaper"), style = type.bodyStrong, color = look.ink)
				SettingNotes(work, s.beforePaper)
			}
		}

		Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
			// The go button sits below the checkboxes.
			Rule(Modifier.padding(bottom = 8.dp))
			// A null right places no limit on the button; any other right enables it only when
			// isAllowed() returns true.
			val gate = export.right
			// The button is enabled only when the figure is editable, no export is running and the
			// right allows it. While isExporting is true, it also switches to the going label.
			MainButton(
				text = if (export.isExporting) t.ui("export.going") else t.ui("export.go"),
				modifier = Modifier.fillMaxWidth(),
				enabled = !isReadOnly && !export.isExporting &&
					(gate == null || gate.isAllowed()),
				onClick = remember(app, work) { { app.act { work.export() } } },
			)
			// Why exporting is or is not allowed.
			Say(rightWords(gate), style = type.small, color = look.ink2)
			if (gate is ExportRight.NeedsPro) BuyPro()

			// The written list from the export view is passed down; ExportNews shows it only when
			// no other news takes precedence.
			ExportNews(app, work, export.written)
		}
	}
}

// The two export buttons, "bring in" and "as is"; each hands its action to the app.
@Composable
private fun ExportNewsButtons(t: Texts, app: BenchApp, work: FigureWork) {
    // Both buttons answer the ask-first notice: one brings the data in and then exports, the other
    // exports without doing so. Each is sent through app.act.
    AskButton(t.ui("export.bringIn"), remember(app, work) { { app.act { bringDataInAndExport(work) } } })
    AskButton(t.ui("export.asIs"), remember(app, work) { { app.act { exportAsItIs(work) } } })
}
