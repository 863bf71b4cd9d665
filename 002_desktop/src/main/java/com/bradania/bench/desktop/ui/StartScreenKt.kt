package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.OpenProblem

/**
 * The start screen's ways to begin. Starting a new study is the main way, with opening a
 * problem and a figure beside it, and a link to the sample below.
 *
 * [problem] is non-null when a problem is open; it is then shown in place of the introduction.
 */
@Composable
private fun ColumnScope.Ways(
    app: BenchApp,
    problem: OpenProblem?,
) {
    val t = words

    // An open problem replaces only the introduction; the three ways and the sample link below are
    // shown either way.
    if (problem != null) {
        Problem(app, problem)
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Say(t.appName, style = type.study, color = look.accent)
            Heading(t.startTitle, style = type.headline, color = look.ink)
            Say(
                t.startBody,
                modifier = Modifier.widthIn(max = 480.dp),
                style = type.reading,
            )
        }
    }

    // New study first as the main way, then opening a problem and opening a figure.
    Column(
        modifier = Modifier.widthIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Way(t.startNew, isMain = true) { app.beginStudy() }
        // startOpenAction is called inside the click handler, so a new action is built from app on
        // each click.
        Way(t.startOpen) { app.act(startOpenAction(app)) }
        Way(t.startFigure) { app.act(startFigureAction(app)) }
    }

    // This sits in the caller's column, not the 420 dp one above, so that width cap does not apply
    // to the link.
    Link(t.startSample, style = type.body) { app.beginSample() }
}
