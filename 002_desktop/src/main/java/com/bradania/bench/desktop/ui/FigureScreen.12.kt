package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.Settings

/** Figure page: header, then the figure column and the aside side by side on wide windows, stacked otherwise. */
@Composable
private fun FigurePage(
  app: BenchApp,
  study: Study,
  folder: StudyView,
  work: FigureWork,
  s: FigureState,
  width: Dp,
) {
  val isReadOnly = folder.isReadOnly
  PageScroll {
    FigureHeader(s, work, study, isReadOnly)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      // Measured against the space this box actually gets inside the page scroll.
      if (maxWidth >= WIDE) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
          Column(Modifier.weight(3f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            FigureLeft(app, study, work, s, isReadOnly)
          }
          // Weights split the row 3 to 1.45 after the 24dp gap; the aside also asks for at least
          // 300dp.
          Aside(
            app,
            study,
            work,
            s,
            isReadOnly,
            Modifier.weight(1.45f).widthIn(min = 300.dp),
          )
        }
      } else {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
          FigureLeft(app, study, work, s, isReadOnly)
          Aside(app, study, work, s, isReadOnly, Modifier.fillMaxWidth())
        }
      }
    }
    // Placed after the layout switch, so it spans the full width in both arrangements.
    FigurePackInsights(code = work.code, title = s.code.title)
  }
}

/**
 * Document heading — the figure's title shown inline; click to rename. A finding sentence reads
 * as an H1 (selectable headline); untitled placeholder is muted and shown when there's nothing.
 */
@Composable
private fun FigureHeader(s: FigureState, work: FigureWork, study: Study, isReadOnly: Boolean) {
  // A blank chart title falls back to the generated title, so the heading is never empty.
  val title = s.chart.title.ifBlank { FigureChrome.title(s, study) }
  // Untitled means the chart title is blank; the header then shows muted text.
  val untitled = s.chart.title.isBlank()
  // Remember has no key, so the held text survives recomposition; it is re-synced below when the
  // chart title changes underneath it.
  val shown = remember { mutableStateOf(title) }
  val seen = remember { mutableStateOf(s.chart.title) }
  val editable = !isReadOnly
  // The held text is replaced from the title when the chart title changes to something it doesn't hold.
  if (seen.value != s.chart.title) {
    seen.value = s.chart.title
    if (shown.value != s.chart.title) {
      // track external title changes (rename via palette) when the user isn't mid-edit
      shown.value = title
    }
  }
  Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp)) {
    Text(
      FigureChrome.eyebrow(s, study),
      style = AppTheme.type.caption,
      color = AppTheme.colors.textMuted,
    )
    Spacer(Modifier.height(2.dp))
    // Title shown as display text; click to edit in place.
    InlineField(
      value = shown.value,
      onValueChange = { text, _ ->
        shown.value = text
        work.did(work.editor.type(Settings.title, text))
      },
      placeholder = FigureChrome.title(s, study),
      ghost = null,
      enabled = editable,
      autoFocus = false,
      textStyle = AppTheme.type.display.copy(fontWeight = FontWeight.SemiBold),
      mutedColor = untitled,
      modifier =
        Modifier.fillMaxWidth()
          .semantics { heading() }
          .testTag(if (editable) "found.input" else "figure.title"),
    )
  }
}
