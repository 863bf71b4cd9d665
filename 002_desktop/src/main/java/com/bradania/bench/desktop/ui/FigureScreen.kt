package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureView
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.records.FigureKind
import com.bradania.bench.workbench.Setting
import com.bradania.bench.workbench.Settings

/** Settings placed straight on the page. */
private val PLACED = setOf<Setting<*>>(
  Settings.title, Settings.bar, Settings.centerOf, Settings.error,
  Settings.marks, Settings.confidence, Settings.y.title, Settings.preset,
  Settings.width, Settings.formats, Settings.scripts, Settings.writeSourceData,
  Settings.language, Settings.panelColumns,
)

/** Colour swatches (friendly to colour-blind readers). */
private val SWATCHES = listOf(
  "#E69F00", "#56B4E9", "#009E73", "#F0E442", "#0072B2",
  "#D55E00", "#CC79A7", "#000000", "#7F7F7F",
)

/** Shows the page for the open figure view. */
@Composable
fun FigureScreen(
  app: BenchApp,
  study: Study,
  folder: StudyView,
  work: FigureWork,
  view: FigureView,
  width: Dp,
) {
  // The kind comes from the live editor state, so the page switches screens whenever an edit
  // changes it.
  val state by work.editor.state.collectAsState()

  // The tests view has its own screen.
  if (view == FigureView.Tests) {
    // Returning right after keeps exactly one screen on the page.
    TestChoiceScreen(app, study, work, state)
    return
  }
  // Export and panel figures go to the export screen.
  if (view == FigureView.Export || state.kind == FigureKind.Panels) {
    // Tests is checked first, so a panel figure in the tests view still gets the tests screen. Any
    // other view of a panel figure opens the export screen.
    ExportScreen(app, study, folder, work, state, width)
    return
  }

  // This covers every other view of a figure that is not a panel figure.
  FigurePage(app, study, folder, work, state, width)
}
