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
    val isPanels = s.kind == FigureKind.Panels
    // Panels figures get no back control in the header.
    val back: (@Composable () -> Unit)? = if (isPanels) null else {
        { exportBackContent(t, s, app, study, work) }
    }
    Column {
        FigureHeader(app, study, folder, work, s, back, isPanels)

        Column(
            modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FigureNotices(app, study, work, s)

            BoxWithConstraints {
                // Passes the BoxWithConstraints scope so the export content can size against the
                // space left inside the 32 dp side padding.
                exportBoxContent(isPanels, app, study, work, s, this)
            }
        }
    }
}

// Back control shown in the header for figures other than Panels.
@Composable
private fun exportBackContent(
    t: Texts,
    s: FigureState,
    app: BenchApp,
    study: Study,
    work: FigureWork,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every back press resets hasExported, on either branch.
        BackButton(
            label = t.exportBack(s.kind),
            onClick = {
                s.hasExported = false
                if (app.returnRoute != null) {
                    // The Visuals tab is selected before the route changes back.
                    s.studyTab = StudyTab.Visuals
                    // Must run before returnRoute is cleared on the next line, or the non-null
                    // assertion throws.
                    app.route = app.returnRoute!!
                    // The return target is used once; clearing it sends a later back press down
                    // the exitToFigureEdit path.
                    app.returnRoute = null
                } else {
                    exitToFigureEdit(s, app, study, work)
                }
            },
            modifier = Modifier.testTag(Tags.exportBack),
        )
    }
}
