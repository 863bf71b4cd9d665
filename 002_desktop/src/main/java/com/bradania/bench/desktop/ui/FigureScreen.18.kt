package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.workbench.Analysis
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Message
import com.bradania.bench.workbench.Settings

// Declared elsewhere in this file:
//   fun openTests(app: BenchApp, study: Study, work: FigureWork)
//   private fun Aside(app: BenchApp, study: Study, work: FigureWork, state: FigureState, isReadOnly: Boolean, modifier: Modifier)
//   private fun TestPart(app: BenchApp, study: Study, work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun More(work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun KindContent(state: FigureState, texts: Texts, isReadOnly: Boolean, work: FigureWork)
//   private fun CentreErrorContent(centre: SettingView, work: FigureWork, isReadOnly: Boolean, error: SettingView)
//   private fun GroupsContent(work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun ConditionsContent(work: FigureWork, state: FigureState, isReadOnly: Boolean)
//   private fun TitleContent(work: FigureWork, title: SettingView, isReadOnly: Boolean)

/** The side panel's card: kind, centre and error, tests, groups, conditions, title and the rest. */
@Composable
private fun ColumnScope.AsideCard(
    texts: Texts,
    state: FigureState,
    app: BenchApp,
    study: Study,
    work: FigureWork,
    isReadOnly: Boolean,
) {
    Part(texts.ui("figure.kind"), true) { KindContent(state, texts, isReadOnly, work) }
    val centre = state.get(Settings.centerOf)
    val error = state.get(Settings.error)
    // Both settings must be present; if either is missing, the whole centre-and-error part is left
    // out.
    if (centre != null && error != null) {
        Part(texts.ui("figure.centreError")) { CentreErrorContent(centre, work, isReadOnly, error) }
    }
    TestPart(app, study, work, state, isReadOnly)
    // Groups and conditions get a part only when they have at least one entry.
    if (state.groups.isNotEmpty()) {
        Part(texts.ui("figure.groups")) { GroupsContent(work, state, isReadOnly) }
    }
    if (state.conditions.isNotEmpty()) {
        Part(texts.ui("figure.conditions")) { ConditionsContent(work, state, isReadOnly) }
    }
    // The title is only offered while it is not refused.
    state.get(Settings.y.title)?.takeIf { it.refusal == null }?.let {
        Part(null) { TitleContent(work, it, isReadOnly) }
    }
    More(work, state, isReadOnly)
}

/** The link that opens the tests; hidden when read-only. */
@Composable
private fun TestLink(
    isReadOnly: Boolean,
    state: FigureState,
    texts: Texts,
    app: BenchApp,
    study: Study,
    work: FigureWork,
) {
    // When read-only, nothing is drawn, not a disabled link.
    if (!isReadOnly) {
        Link(
            if (state.analysis is Analysis.Chosen) texts.ui("figure.chooseAgain") else texts.ui("figure.chooseTest"),
            onClick = remember(app, study, work) { { openTests(app, study, work) } },
        )
    }
}

/** The messages of a test's result, one below the other. */
@Composable
private fun MessageList(result: List<Message>) {
    Column {
        // An empty result leaves the column empty.
        result.forEach {
            Said(it, size = type.small, colour = look.ink2)
        }
    }
}
