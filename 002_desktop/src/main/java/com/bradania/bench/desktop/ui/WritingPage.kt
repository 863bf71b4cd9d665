package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Spot
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView

import java.time.LocalDate

@Composable
fun WritingPage(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    desk: RecordDesk,
    v: DeskView,
    today: LocalDate,
) {
    words
    // Focus requesters for the three fields, renewed whenever the desk changes.
    val titleFocus = remember(desk) { FocusRequester() }
    val predictionFocus = remember(desk) { FocusRequester() }
    val dueFocus = remember(desk) { FocusRequester() }

    // When the look changes, focus the field it points at once it is laid out; the title only
    // when no record is open.
    val look = v.look
    // Keyed on the look alone, so focus moves only when it changes, not on every recomposition.
    LaunchedEffect(look) {
        when (v.look?.first) {
            Spot.Prediction -> predictionFocus.takeWhenLaidOut()
            Spot.Due -> dueFocus.takeWhenLaidOut()
            Spot.Page -> if (v.record == null) titleFocus.takeWhenLaidOut()
            else -> Unit
        }
    }

    // The side padding is cut by BARE so the title field reaches BARE further out on each side,
    // while children that add BARE back line up with the 32.dp edge of the column below.
    Column(
        modifier = Modifier.padding(start = 32.dp - BARE, top = 20.dp, end = 32.dp - BARE, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Adding BARE back keeps this line on the same 32.dp inset as the notices and fields
        // below.
        EarlierLine(app, study, folder, desk, v, Modifier.padding(horizontal = BARE))
        TitleField(desk, v, focus = titleFocus)
    }
    Column(
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FileNotices(app, study, desk, v)
        WhichIsPrediction(app, desk, v)

        // The constraints scope is passed on so the fields can size themselves from the space
        // left.
        BoxWithConstraints {
            writingPageConstraints(app, desk, v, today, predictionFocus, dueFocus, study, this)
        }
    }
}
