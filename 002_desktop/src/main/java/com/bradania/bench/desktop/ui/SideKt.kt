package com.bradania.bench.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.FigureItem
import com.bradania.bench.desktop.state.FigurePicture
import com.bradania.bench.desktop.state.Hit
import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.desktop.texts.Texts
import java.time.LocalDate

/** Row for the open editor: its title, or the new-record label while the title is blank. */
@Composable
private fun newRecordEntry(open: DeskView, t: Texts) =
    RowWords(
        open.text(Field.Title).ifBlank { t.sideNewRecord },
        t.phasePredicting,
        waits = true,
        hit = null,
    )

/** One row per saved record. */
@Composable
private fun recordEntry(item: RecordItem, today: LocalDate, hit: Hit?) =
    RowWords(item.title, phaseWords(item, today), item.phase.waits, hit)

/** One row per saved figure, with its picture looked up by name. */
@Composable
private fun figureEntry(item: FigureItem, hit: Hit?, pictures: State<Map<String, FigurePicture>>) =
    FigureRow(item, pictures.value[item.name], hit)
