package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureNews
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.FigureWidth
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Journal

/** Current value of the news state. */
private fun newsValue(news: State<FigureNews>): FigureNews = news.value

/** Open / closed state of the panels picker. */
private fun isPanelsOpen(open: MutableState<Boolean>): Boolean = open.value

/** The other half of [isPanelsOpen]. */
private fun setPanelsOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * Label for a width row; without a journal (or without its mm for this width) the width is
 * named without a size.
 */
private fun widthLabel(journal: Journal?, t: Texts, w: FigureWidth): String {
    val mm = journal?.mm(w)
    val name = t.word("width.${w.id}")
    // A null mm means either no journal or no size for this width; both fall back to the widthNone
    // label.
    return if (mm != null) t.ui("export.widthOf", "width" to name, "mm" to mm)
    else t.ui("export.widthNone", "width" to name)
}

@Composable
private fun backLink(t: Texts, s: FigureState, app: BenchApp, study: Study, work: FigureWork) {
    // The click handler is remembered per app, study and work, so recomposition reuses one lambda
    // until one of them changes; the open runs inside app.act.
    Link(
        text = t.ui("export.back", "name" to (s.title ?: s.name).plain()),
        onClick = remember(app, study, work) { { app.act { study.openFigure(work) } } },
    )
}

/** The figure's preview sheet; panels get a taller ceiling than other figures. */
@Composable
private fun ColumnScope.cardPreview(s: FigureState, isPanels: Boolean) {
    val preview = s.preview
    // Alt text uses the name when the figure has no title, as the back link does.
    val alt = s.title ?: s.name
    PreviewSheet(preview, alt, maxHeight = if (isPanels) 900.dp else 560.dp)
}

/** The preview card, followed by the panels card when the figure is panels. */
@Composable
private fun panelsColumn(
    isPanels: Boolean,
    app: BenchApp,
    study: Study,
    work: FigureWork,
    s: FigureState,
    modifier: Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), padding = 24.dp, radius = 12.dp) { cardPreview(s, isPanels) }
        // Only panels figures get this card, placed 16 dp below the preview.
        if (isPanels) PanelsCard(app, study, work, s)
    }
}
