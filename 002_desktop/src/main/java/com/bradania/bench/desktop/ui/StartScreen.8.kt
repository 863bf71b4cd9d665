package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm
import com.bradania.bench.desktop.state.OpenProblem
import com.bradania.bench.desktop.state.RecentStudy
import com.bradania.bench.desktop.texts.Texts

@Composable
private fun recentCardContent(recent: List<RecentStudy>, app: BenchApp, cardScope: ColumnScope) {
    val t = words
    Heading(t.startRecent, Modifier.padding(horizontal = 10.dp))
    // One row per recent study, so an empty list shows just the heading.
    for (study in recent) Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the row face whatever width the forget button leaves.
        RowFace(false, Modifier.weight(1f), onClick = { app.act { app.open(study.path) } }) {
            recentRowContent(study, app)
        }
        SignButton(
            icon = BenchIcons.Close,
            label = t.startForget(study.title),
            ink2 = look.ink2,
            onClick = { app.store.forget(study.path) },
        )
    }
}

@Composable
private fun problemButtons(problem: OpenProblem, t: Texts, app: BenchApp) = when (problem.kind) {
    OpenProblem.Kind.Missing -> {
        AskButton(t.problemOpenElsewhere) { app.act { app.openElsewhere() } }
        AskButton(t.problemForget) { app.forget(problem.path) }
    }
    OpenProblem.Kind.CannotRead, OpenProblem.Kind.CannotWrite ->
        AskButton(t.problemOpenElsewhere) { app.act { app.openElsewhere() } }
    OpenProblem.Kind.NoStudy ->
        AskButton(t.problemMakeStudy) { app.act { app.makeStudy(problem.path) } }
}

private fun NewStudyForm.title(value: String, customised: Boolean) {
    title(value)
}
