package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.workbench.Preview

@Composable fun ColumnScope.PreviewSheet(preview: Preview, name: String, most: Dp) {
  val t = words
  val scene = preview.scene
  // The sheet is padded only in the dark look.
  Box(
    Modifier.align(Alignment.CenterHorizontally)
      .widthIn(max = most)
      .fillMaxWidth()
      .background(paper, controlShape)
      .padding(if (look.isDark()) 12.dp else 0.dp)
      .semantics { theFigure(t, name) },
    contentAlignment = Alignment.TopStart,
  ) {
    if (scene != null) {
      // The height follows the scene's own proportions in points, so a 595 by 842 pt scene is
      // drawn at a ratio of about 0.71.
      Drawing(
        scene,
        Modifier.fillMaxWidth().aspectRatio((scene.widthPt / scene.heightPt).toFloat()),
      )
    } else {
      // With no scene there are no proportions to use, so the placeholder takes a fixed 1.4 ratio.
      Box(Modifier.fillMaxWidth().aspectRatio(1.4f), contentAlignment = Alignment.Center) {
        Say(
          t.ui(
            if (preview.isDrawing()) "figure.drawing" else "figure.noPicture",
          ),
          size = type.small,
          color = Color(0xFF505A65),
        )
      }
    }
  }

  // The width line between two rules: the journal's width when a journal and its width are known,
  // otherwise the figure's own width in millimetres.
  preview.widthMm?.let { mm ->
    Row(
      Modifier.align(Alignment.CenterHorizontally)
        .widthIn(max = most)
        .fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // These two rules have equal weight, so they share the leftover width and keep the label
      // centred.
      Box(Modifier.weight(1f).height(1.dp).background(look.choice))
      val width = preview.journalWidth
      // The journal line rounds to whole millimetres, while the figure's own width keeps one
      // decimal: 84.56 mm shows as 85 against a journal but 84.6 on its own.
      val label =
        if (preview.journal != null && width != null) t.ui(
          "figure.widthOf",
          "mm" to Math.round(mm).toDouble(),
          "journal" to preview.journal,
          "width" to width.id,
        )
        else t.ui("figure.widthOwn", "mm" to Math.round(mm * 10) / 10.0)
      Say(label, size = type.tiny, color = look.ink2)
      Box(Modifier.weight(1f).height(1.dp).background(look.choice))
    }
  }

  // Only when a scene exists; without one, the placeholder above already shows the same
  // "figure.drawing" text, so it would appear twice.
  if (preview.isDrawing() && scene != null) {
    Say(t.ui("figure.drawing"), size = type.tiny, color = look.ink2)
  }

  if (preview.isOfBefore()) {
    Ask(null, t.ui("figure.ofBefore"), quiet = true)
  }
}
