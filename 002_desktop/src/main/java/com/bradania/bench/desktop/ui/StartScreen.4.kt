/*
 * Renders the recent-studies panel: a heading built from the list's size, a divider, then a
 * vertically scrollable column that hands each entry, with the app, to recentCard and separates
 * entries with softer dividers.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.NewStudyForm
import com.bradania.bench.desktop.state.OpenProblem
import com.bradania.bench.desktop.state.RecentStudy

@Composable
private fun Recent(app: BenchApp, recent: List<RecentStudy>, modifier: Modifier) {
    Card(modifier, r = 20.dp, elev = 8.dp) {
        // The heading gets the list size, so an empty list still shows a heading with zero and an
        // empty column below.
        SectionLabel(
            words.RecentHead(recent.size),
            modifier = Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 6.dp),
        )
        HorizontalDivider(color = look.line)
        // Remembering the scroll state keeps the scroll position across recompositions.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            recent.forEachIndexed { i, r ->
                recentCard(app, r)
                // Dividers go only between entries: with three entries, i = 0 and 1 draw one, and
                // the last draws none.
                if (i < recent.lastIndex) HorizontalDivider(color = look.lineSoft)
            }
        }
    }
}
