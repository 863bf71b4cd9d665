package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.LegendStatus
import com.bradania.bench.workbench.Settings

@Composable
private fun LegendCard(
    figure: FigureState,
    work: FigureWork,
    app: BenchApp,
    isReadOnly: Boolean,
    card: ColumnScope,
) {
    val t = words
    val legend = figure.legend

    val copied = remember { mutableStateOf(false) }
    // Restarts whenever the "copied" flag flips.
    LaunchedEffect(copied.value) {
        copiedReset(copied)
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Heading(
            t.ui("figure.legend"),
            Modifier.weight(1f),
            type.reading.copy(fontWeight = FontWeight.SemiBold),
            look.ink,
        )
        figure.get(Settings.language)
            ?.takeIf { it.refusal == null }
            ?.let { language ->
                Pick(
                    settingName(t, Settings.language),
                    choiceName(t, Settings.language, language.value),
                    language.choices.map { PickLine(it.value, choiceName(t, Settings.language, it.value)) },
                    Modifier.widthIn(min = 110.dp),
                    enabled = !isReadOnly,
                    height = 34.dp,
                    onSelect = remember(work) { { value -> onPick(work, value) } },
                )
            }
        QuietButton(
            if (isCopied(copied)) t.ui("figure.copied") else t.ui("figure.copy"),
            height = 34.dp,
            onClick = remember(app, legend) {
                {
                    // Puts both the plain and the HTML form of the whole legend on the clipboard.
                    app.platform.copy(legend.whole.plain, legend.whole.html)
                    setCopied(copied, true)
                }
            },
        )
    }

    when (legend.status) {
        // These two statuses share one prompt with content from legendAskContent. Unreadable below
        // gets only a message.
        LegendStatus.EditedByHand, LegendStatus.NoPart -> Ask(
            null,
            t.ui(
                if (legend.status == LegendStatus.EditedByHand) "figure.editedByHand"
                else "figure.noPart"
            ),
            tone = true,
        ) { legendAskContent(legend, isReadOnly, t, app, work) }
        LegendStatus.Unreadable -> Ask(
            null,
            t.ui("figure.legendUnreadable"),
            tone = true,
        )
        LegendStatus.Off -> Say(t.ui("figure.legendOff"), style = type.small, color = look.ink2)
        // An automatic legend needs no notice, so nothing is shown.
        LegendStatus.Automatic -> Unit
    }

    if (legend.isOfBefore) {
        Say(
            t.ui("figure.legendOfBefore"), style = type.tiny, color = look.ink2,
        )
    }
    // Text made only of whitespace counts as empty. Shown text is trimmed.
    if (legend.ownBefore.isNotBlank()) {
        Column {
            Say(t.ui("figure.ownBefore"), style = type.tiny, color = look.ink2)
            Say(legend.ownBefore.trim(), style = type.small)
        }
    }
    if (legend.text.isNotEmpty()) {
        SelectionContainer { legendTextContent(legend) }
    }

    val own = legend.own
    // Keyed on work, so switching to another work resets the revision counter and starts the shown
    // text from that legend's own text.
    val revision = remember(work) { mutableStateOf(0) }
    val shown = remember(work) { mutableStateOf(own) }
    // Reruns whenever the legend's own text changes, so the shown text is brought back in line
    // with it.
    LaunchedEffect(own) {
        syncOwn(own, figure, shown, revision)
    }
    Labeled(t.ui("figure.own"), effect = type.small, color = look.ink2) {
        ownLabeledContent(t, shown, work, isReadOnly, revision, this)
    }

    legend.ownOutside?.let { outside ->
        Ask(t.ui("figure.ownOutside"), outside) {
            ownOutsideContent(t, work)
        }
    }
}
