/*
 * Two private composables build cards for a figure's export screen from a FigureState. One shows a
 * panels item and returns early with no card when the state has no panels. The other shows a card
 * headed by a small, bold, muted label. Both take their text from `words` and treat the figure as
 * read-only whenever s.readOnly is non-null.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.workbench.ExportRight
import com.bradania.bench.workbench.FigureState

@Composable
private fun PanelsCard(app: BenchApp, study: Study, work: FigureWork, s: FigureState) {
    val t = words
    // no card until the figure has panels
    val panels = s.panels ?: return
    val isReadOnly = s.readOnly != null
    Card(Modifier.fillMaxWidth(), padding = 20.dp, gap = 10.dp) {
        // The panels label is drawn in italics only while the figure is read-only.
        Item(t.ui("export.panels"), italic = isReadOnly)
    }
}

@Composable
private fun Finishing(app: BenchApp, study: Study, work: FigureWork, s: FigureState, modifier: Modifier) {
    val t = words
    val export = s.export
    val isReadOnly = s.readOnly != null
    Card(modifier, padding = 22.dp, gap = 18.dp) {
        Text("out", color = Tokens.Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
    }
}
