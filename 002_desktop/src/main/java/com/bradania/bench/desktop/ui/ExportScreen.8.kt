package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts

// The two export buttons, "bring in" and "as is"; each hands its action to the app.
@Composable
private fun ExportNewsButtons(t: Texts, app: BenchApp, work: FigureWork) {
    // Keyed on app and work, so recomposition reuses each handler until either changes, then
    // builds fresh ones.
    AskButton(t.ui("export.bringIn"), remember(app, work) { { app.act { work.bringIn() } } })
    AskButton(t.ui("export.asIs"), remember(app, work) { { app.act { work.keepAsIs() } } })
}
