package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.OpenProblem

// Width-dependent layout of the start screen, which places two sections side by side on wide
// windows and stacked on narrow ones. The sections are declared elsewhere in this file:
//
//   fun WelcomeSection(problem: OpenProblem?, app: BenchApp, modifier: Modifier)
//   fun RecentFilesSection(recent: List<RecentFile>, app: BenchApp, modifier: Modifier)

/** Start screen: a welcome section and a recent-files section, side by side from 960 dp wide and
 *  stacked below that. Spacing: wide: 48 dp (72 dp at ≥ 1200); narrow: 56 dp. */
@Composable
private fun StartScreenLayout(
    problem: OpenProblem?,
    app: BenchApp,
    recent: List<RecentFile>,
    width: Dp,
) {
    if (width >= 960.dp) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(if (width >= 1200.dp) 72.dp else 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weights share the width left after spacing 4:5. At 1000 dp with 48 dp spacing, 952
            // dp remain: about 423 dp for the welcome section and 529 dp for recent files.
            WelcomeSection(problem, app, Modifier.weight(4f))
            RecentFilesSection(recent, app, Modifier.weight(5f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(56.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In a Column, weight would split height rather than width, so each stacked section
            // takes the full available width instead.
            WelcomeSection(problem, app, Modifier.fillMaxWidth())
            RecentFilesSection(recent, app, Modifier.fillMaxWidth())
        }
    }
}
