/*
 * Builds the export screen's back control: pressing it clears the figure's exported flag, then
 * either goes back to the route saved in the app's returnRoute or leaves through exitToFigureEdit.
 */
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
        BackButton(
            label = t.exportBack(s.kind),
            onClick = {
                s.hasExported = false
                if (app.returnRoute != null) {
                    // A saved return route wins: the study tab is set to Visuals and the saved
                    // route becomes the current one.
                    s.studyTab = StudyTab.Visuals
                    app.route = app.returnRoute!!
                    // Cleared only after the route has been read, since clearing it first would
                    // make the !! above throw; a later press then takes the exitToFigureEdit path.
                    app.returnRoute = null
                } else {
                    exitToFigureEdit(s, app, study, work)
                }
            },
            modifier = Modifier.testTag(Tags.exportBack),
        )
    }
}

