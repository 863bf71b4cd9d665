package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.SettingView
import com.bradania.bench.workbench.Settings

@Composable
private fun AsideKindPane(
    state: FigureState, texts: Texts, isReadOnly: Boolean, work: FigureWork,
) {
    val kind = state.kind
    // Shows "—" while no kind is chosen. Each line's hint is only the offer's first saying, and
    // the picker is disabled when read-only.
    Pick(
        current = texts.ui("figure.kind"),
        value = kind?.let { texts.word("kind." + it.id) } ?: "—",
        lines = state.kinds.map { offer ->
            PickLine(
                key = offer.kind,
                value = texts.word("kind." + offer.kind.id),
                hint = offer.says.firstOrNull()?.let { plain(texts.say(it)) },
                dear = offer.refusal?.let { plain(texts.say(it)) },
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isReadOnly,
    ) { picked -> asideKindPick(work, picked) }
    // The bar setting is shown only when it isn't refused.
    state.get(Settings.bar)?.takeIf { it.refusal == null }?.let { bar ->
        SettingRow(work, bar, isReadOnly = isReadOnly)
    }
}

@Composable
private fun AsideRefusalPane(
    centre: SettingView,
    work: FigureWork,
    isReadOnly: Boolean,
    error: SettingView,
) {
    if (centre.refusal != null) {
        // When the centre setting is refused, its refusal text replaces both the centre and error
        // rows, so the error row's own refusal is never consulted here.
        Said(centre.refusal!!, style = type.small, color = look.ink2)
    } else {
        // The centre and error rows split the width equally and hide their labels, so they read as
        // one paired setting.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SettingRow(work, centre, modifier = Modifier.weight(1f), showLabel = false, isReadOnly = isReadOnly)
            SettingRow(work, error, modifier = Modifier.weight(1f), showLabel = false, isReadOnly = isReadOnly)
        }
    }
}

@Composable
private fun AsideGroups(work: FigureWork, state: FigureState, isReadOnly: Boolean) {
    Groups(work, state.groups, isReadOnly)
}

@Composable
private fun AsideConditions(work: FigureWork, state: FigureState, isReadOnly: Boolean) {
    Groups(work, state.conditions, isReadOnly)
}

@Composable
private fun AsideSetting(work: FigureWork, setting: SettingView, isReadOnly: Boolean,) {
    SettingRow(work, setting, isReadOnly = isReadOnly)
}
