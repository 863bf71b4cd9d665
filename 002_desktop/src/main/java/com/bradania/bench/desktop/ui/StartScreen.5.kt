package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.OpenProblem
import com.bradania.bench.desktop.state.RecentStudy

/** Column of ways to begin; spacing is tighter while a problem is shown. */
@Composable
private fun StartColumn(app: BenchApp, problem: OpenProblem?, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(if (problem != null) 28.dp else 36.dp), horizontalAlignment = Alignment.Start) {
        Ways(app, problem)
    }
}

/**
 * Fills one slot with either the recent studies or the sample pages, never both, passing the same
 * modifier to each.
 */
@Composable
private fun StartRecentOrSamples(app: BenchApp, recent: List<RecentStudy>, m: Modifier) {
    // An empty recent list falls back to samples rather than showing an empty recent section.
    if (recent.isEmpty()) SamplePages(app, m)
    else Recent(app, recent, m)
}
