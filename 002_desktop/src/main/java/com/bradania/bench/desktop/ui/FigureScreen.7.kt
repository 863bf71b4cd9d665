/*
 * Two private composable cards for a figure screen: one edits the color mix and the legend, the
 * other summarizes the query's data rows and can expand a list of tail rows. Both draw inside a
 * Card, and isReadOnly is passed to every BodyText they show. Edits go back through the BenchApp
 * setters, while shown values come from a collected draft flow or from FigureState.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.workbench.DataView
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.RichRun
import com.bradania.bench.workbench.RichText

@Composable
private fun LegendCard(app: BenchApp, work: FigureWork, s: FigureState, isReadOnly: Boolean) =
    Card(modifier = Modifier.fillMaxWidth(), radius = 20.dp, bottom = 10.dp) {

        // Color mix and color mode share one row.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The draft is collected as state, so the field recomposes whenever the app updates
            // it. weight(1f) gives the field all the row width the chip leaves free.
            BodyText(app.texts.colorMixDraft.collectAsState().value, Modifier.weight(1f), isReadOnly, { app.setColorMix(it) }, app.texts.colorHint)
            ColorModeChip(app, s.isAuto)
        }
        Spacer(Modifier.height(10.dp))

        // Unlike the color mix, the legend is read straight from FigureState.
        // app.texts.legendOverlay fills the slot where the color field passes its hint.
        BodyText(s.legend, Modifier.fillMaxWidth(), isReadOnly, { app.setLegend(it) }, app.texts.legendOverlay)
        Spacer(Modifier.height(12.dp))
    }


@Composable
private fun DataCard(work: FigureWork, s: FigureState, data: DataView, isReadOnly: Boolean) {
    // The open flag below is remembered with work as its key. A new FigureWork recomputes the
    // start state, but changes to data within the same work keep the user's choice.
    val texts = words
    // Starts open when the query filtered anything out.
    val isOpen = remember(work) { mutableStateOf(data.leftOut.isNotEmpty()) }

    Card(modifier = Modifier.fillMaxWidth(), radius = 20.dp, bottom = 8.dp) {
        val left = data.leftOut.size

        // Row counts; the filtered-out count only when nonzero.
        SpecStrip {
            LabeledValue(texts.rowsInQuery, texts.countLabel(data.inQuery))
            if (left > 0) {
                LabeledValue(texts.filteredOut, texts.countLabel(left), onSurface)
            }
        }

        // With zero rows in the query, neither the toggle nor any rows are drawn.
        if (data.inQuery > 0) {
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.clickable { isOpen.value = !isOpen.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label matches the current state: open gives dataHide with look.collapse(),
                // closed gives dataShow with look.expand().
                val verb = texts.dataHide.takeIf { isOpen.value } ?: texts.dataShow
                BodyText("$verb ${if (isOpen.value) look.collapse() else look.expand()}", look.chrome)
            }

            if (isOpen.value) {
                // Numbered tail rows, with a count when more are hidden.
                data.tail.forEachIndexed { index, row ->
                    DataRowLine("${index + 1}: ${row.cells.joinToString(" | ")}")
                }
                // With 5 tail rows out of 40 in the query, rowsOfCount(5, 40) is shown. When the
                // tail holds every row, no count line appears.
                if (data.tail.size < data.inQuery) {
                    BodyText(texts.rowsOfCount(data.tail.size, data.inQuery), look.chrome)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
