package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import java.time.LocalDate

/** Fixed width of the side panel. */
private val SIDE_WIDTH = 256.dp

/** The side panel: study header, search box, the records matching the query, and a data footer. */
@Composable
fun Side(
    app: BenchApp, study: Study, view: StudyView, page: Page, today: LocalDate,
    modifier: Modifier = Modifier,
) {
    val t = words
    val query by study.query.collectAsState()
    // The matching records are recomputed only when the view or the query changes. Other changes
    // to the study leave this list as it is until one of those two changes.
    val shown = remember(view, query) { study.found(view, query) }
    val pictures by study.shelf.pictures.collectAsState()
    // Only an open record page has a desk whose view can be followed.
    val open = (page as? Page.Record)?.desk?.view?.collectAsState()?.value
    Column(
        modifier.width(SIDE_WIDTH).fillMaxHeight().background(look.side)
            .padding(top = CORNER_TOP, bottom = 16.dp).semantics { contentDescription = t.aSectionList },
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Header: settings corner beside the study title and its shortened path.
        Row(
            Modifier.padding(start = 12.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            SettingsCorner(app)
            Column(
                Modifier.weight(1f).padding(top = 5.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Say(view.title, style = type.study)
                Say(
                    shortPath(view.path, app.platform, 2), style = type.tiny,
                    color = look.ink2
                )
            }
        }
        SearchBox(app, study, query, Modifier.padding(horizontal = 12.dp))
        // The weight gives the list the height left after the header, search box and footer, so
        // the footer stays at the bottom.
        Scrolling(Modifier.weight(1f)) {
            // An empty query shows the study prompt, and a non-empty one shows the no-results
            // hint. A row gets the opening state only when both its study id and record id match
            // the open desk. Its due date falls back to the card's front face when nextDue returns
            // null.
            if (shown.isEmpty()) Hint(if (query.isEmpty()) t.pickAStudy else t.noResultsHere)
            else shown.forEach { found ->
                SideRecord(
                    found,
                    opening = open?.opening?.takeIf { it.studyId == found.studyId && it.recordId == found.id },
                    due = nextDue(found.state, today) ?: (found.card?.let { study.briefCard(it, RecordFace.FRONT).dueOn }),
                    picture = pictures[found.studyId],
                    tokenColor = { tokenColor(found.card, it) }
                ) {
                    // The time is read when the row is clicked, not when the list is drawn.
                    openRecord(app, found.studyId, found.id, instant())
                }
            }
        }
        // Footer: how many data files the study holds.
        Say(
            t.sideData(view.dataFiles.size), Modifier.padding(horizontal = 20.dp),
            type.tiny, look.ink2
        )
    }
}
