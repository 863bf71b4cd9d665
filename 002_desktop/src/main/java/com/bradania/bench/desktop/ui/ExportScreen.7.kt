package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.ExportRight
import com.bradania.bench.workbench.ExportView
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Journal
import com.bradania.bench.workbench.Settings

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
		s.get(Settings.preset)?.let {
			SettingRow(work, it, Modifier.weight(1f), t.ui("export.journal"),
				isReadOnly = isReadOnly)
		}
		val view = s.get(Settings.width)
		// width choices are labelled from the journal
		val journal = (s.get(Settings.preset)?.value as String?)?.let { Journal.of(it) }
		if (view != null) {
			Column(Modifier.weight(1f),
				verticalArrangement = Arrangement.spacedBy(6.dp)) {
				Say(t.ui("export.width"), style = type.smallStrong)
				// The whole picker is off if the width setting has a refusal, while a refusal on a
				// single choice is shown on that line only.
				Pick(t.ui("export.width"),
					current = view.value?.let { finishingWidthWords(journal, t, it) } ?: "—",
					choices = view.choices.map {
						PickLine(it.value, finishingWidthWords(journal, t, it.value),
							refusal = it.refusal?.let { r -> plain(t.say(r)) })
					},
					modifier = Modifier.fillMaxWidth(),
					enabled = !isReadOnly && view.refusal == null,
					onPick = { finishingPickWidth(work, it) })
				view.idle?.let { Said(it, style = type.tiny, tone = look.ink2) }
			}
		}
	}

	// Without an export view only the settings row is shown; rules, outputs, notes and the button
	// all need it.
	if (export != null) {
		export.journal?.let { journal ->
			Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
				Heading(t.ui("export.rules", "journal" to journal.name),
					style = type.bodyStrong, tone = look.ink)
				// The heading stays even with no rules, so an empty list shows a notice instead of
				// nothing.
				if (export.rules.isEmpty()) Say(t.ui("export.noRules"), style = type.small, tone = look.ink2)
				for (rule in export.rules) {
					Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
						Say("•", style = type.small, tone = look.ink2)
						Said(rule.text, style = type.small)
					}
				}
			}
		}

		Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
			Heading(t.ui("export.outputs"), style = type.bodyStrong, tone = look.ink)
			for (output in export.outputs) {
				Tick(t.word("output.${output.output.id}"),
					checked = output.isChosen,
					enabled = !isReadOnly,
					onToggle = remember(work, output) {
						{ on: Boolean -> finishingToggle(work, output, on) }
					})
				output.note?.let {
					Said(it, Modifier.padding(start = 28.dp), style = type.tiny, tone = look.ink2)
				}
			}
		}

		if (s.beforePaper.isNotEmpty()) {
			Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
				Heading(t.ui("export.beforePaper"), style = type.bodyStrong, tone = look.ink)
				SettingNotes(work, s.beforePaper)
			}
		}

		Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
			// The go button sits below the checkboxes.
			Rule(Modifier.padding(bottom = 8.dp))
			val gate = export.right
			MainButton(
				text = if (export.isExporting) t.ui("export.going") else t.ui("export.go"),
				modifier = Modifier.fillMaxWidth(),
				enabled = !isReadOnly && !export.isExporting &&
					(gate == null || gate.isAllowed),
				onClick = remember(app, work) { { app.act { work.export() } } },
			)
			// Why exporting is or is not allowed.
			Say(rightWords(gate), style = type.small, tone = look.ink2)
			// The buy offer appears only when the right needs Pro.
			if (gate is ExportRight.NeedsPro) BuyPro()

			ExportNews(app, work, export.written)
		}
	}
}
