package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.FigureKind
import com.bradania.bench.workbench.DataView
import com.bradania.bench.workbench.FigureState
import com.bradania.bench.workbench.RichText

/* The legend row: a swatch in the trace's colour (grey when the legend
   is redacted), the uppercase trust verb and the subject, the series'
   own notes and, when editable, God's candidates. */
@Composable
private fun LegendCard(app: BenchApp, work: FigureWork, s: FigureState, isReadOnly: Boolean) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(LocalLook.current.frame, FigureRm)
            .border(LocalLook.current.hairline, LocalLook.current.rule, FigureRm)
            .padding(14.dp, 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            val m = s.meta
            val red = m.legendRedacted
            Box(
                Modifier
                    .padding(top = 3.dp)
                    .size(6.dp)
                    .background(if (red) LocalLook.current.ink2 else m.colour, CircleShape),
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(verticalAlignment = Alignment.Top) {
                    Say(
                        m.trustVerb,
                        Modifier.padding(top = 1.dp),
                        LocalType.current.tiny.copy(letterSpacing = 0.8.sp, fontWeight = FontWeight.SemiBold),
                        m.colour.takeIf { !red } ?: LocalLook.current.ink2,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(8.dp))
                    Say(
                        m.subject,
                        Modifier.weight(1f),
                        LocalType.current.small.copy(lineHeight = 17.sp),
                        LocalLook.current.ink2,
                    )
                }
                // When this series traces a payload key, its tail values
                // lead the legend row, above the notes.
                work.sample.evidenceLabel?.let { label ->
                    Say(
                        label,
                        Modifier,
                        mono(LocalType.current.base),
                        LocalLook.current.ink,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                // Only notes placed as "line_" plus this series' key appear here. For key "a",
                // only notes with place "line_a" show.
                SettingNotes(work, s.notes.filter { it.place == "line_${m.key}" }, m.colour)
                if (!isReadOnly) {
                    LegendCandidateGodRow(work, s)
                }
            }
        }
    }
}

/* God's findings on this line, shown as chips. When the document doesn't
   offer this line's key as a candidate, the chips are read-only and the
   label says so. */
@Composable
private fun LegendCandidateGodRow(work: FigureWork, s: FigureState) {
    val notes = s.notes.filter { it.god && it.place == "line_${s.meta.key}" }
    // With no God notes, nothing is drawn, not even the label.
    if (notes.isEmpty()) return
    // The gate: only a line whose key the document already offers as a
    // candidate can carry a God mark or color.
    val editableKey = !work.meta.legendRedacted && work.meta.key in work.sample.keys
    Say(
        if (editableKey) "God" else "God \u00b7 read-only (key unavailable)",
        Modifier,
        LocalType.current.tiny,
        LocalLook.current.ink2,
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (n in notes) FigureChip(
            FigLabels.godLabel(n), FigureChipStyle.Ghost,
            modifier = if (editableKey) Modifier.clickable { work.did(work.editor.applyGodChip(n, work.meta.key)) } else Modifier,
        )
    }
}

// Shows a rich text as the text of its runs, joined.
@Composable
fun RichTextView(text: RichText) {
    // Runs are concatenated with no separator, and only their text reaches `Say`, so per-run
    // styling is not drawn.
    Say(text.runs.joinToString("") { it.text })
}

// The aside's kind picker; a picked kind is applied to the figure being edited.
@Composable
private fun Aside(work: FigureWork, kind: FigureKind) {
    Card {
        KindPicker(kind) { work.did(work.editor.setKind(it)) }
    }
}
