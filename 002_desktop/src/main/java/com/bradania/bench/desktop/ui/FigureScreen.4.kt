package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigureWork
import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.workbench.BenchWorkbench
import com.bradania.bench.workbench.FigureState

/**
 * Menu button that links the figure to a writable, non-draft record of the folder. Records already
 * holding the figure stay listed but disabled, marked as linked.
 */
@Composable
private fun LinkButton(app: BenchApp, study: Study, folder: StudyView, work: FigureWork, s: FigureState) {
    val t = words
    val menuOpen = remember { mutableStateOf(false) }
    val options = folder.records.filter { it.record.isWritable && !it.record.isDraft }
    // The figure's current record, if any, is listed first
    val open = s.record?.let { f -> options.filter { it.file == f } } ?: emptyList()
    // The current record comes first; removing it from the rest keeps it from being listed twice.
    val lines = (open + (options - open.toSet())).map { ri: RecordItem ->
        MenuLine(
            ri.title, if (work.name in ri.record.figures) t.ui("figure.linked", "title" to ri.title) else null,
            enabled = work.name !in ri.record.figures,
            onClick = remember(app, work, ri) { { app.act { work.link(ri) } } },
        )
    }
    // Read-only or draft figures get no button; the remember calls above still run on every pass.
    if (s.readOnly != null || s.isDraft) return
    Menu(
        expanded = menuOpen.value, onDismiss = { menuOpen.value = false },
        items = lines.ifEmpty { listOf(MenuLine(t.ui("figure.noRecords"), enabled = false, onClick = {})) },
    ) {
        TextButton(
            onClick = { menuOpen.value = true },
        ) { Text("+ ${t.ui("figure.linkNew")}") }
    }
}

@Composable
private fun SavedHead(w: BenchWorkbench) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BenchIcon(Icon.Lock, 12.dp, tint = col().ink2)
        Spacer(Modifier.width(4.dp))
        Text(words.ui("saved.pill"), fontFamily = Mono, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, color = col().ink2)
    }
}
