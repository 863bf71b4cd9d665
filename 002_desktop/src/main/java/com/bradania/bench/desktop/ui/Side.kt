package com.bradania.bench.desktop.ui

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import com.bradania.bench.desktop.state.Hit
import com.bradania.bench.desktop.state.FigureItem
import com.bradania.bench.desktop.state.FigurePicture
import com.bradania.bench.desktop.state.SearchPlace
import com.bradania.bench.records.FigureKind
import com.bradania.bench.desktop.state.Phase
import com.bradania.bench.desktop.state.Platform
import com.bradania.bench.desktop.state.RecordItem
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import java.nio.file.Path
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Found
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.desktop.state.Field
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

/** Fixed width of the side panel. */
private val SIDE_WIDTH = 256.dp

/** The side panel: study header, search box, the records matching the query, and a data footer. */
@Composable
fun Side(
    app: BenchApp, study: Study, view: StudyView, page: Page, today: LocalDate,
    modifier: Modifier = Modifier,
) {
    val t = words
    val queryState = study.query.collectAsState()
    val query by queryState
    // The matching records are recomputed only when the view or the query changes. Other changes
    // to the study leave this list as it is until one of those two changes.
    val shown = remember(view, query) { study.found(view, query) }
    val picturesState = study.shelf.pictures.collectAsState()
    // Only an open record page has a desk whose view can be followed.
    val open = (page as? Page.Record)?.desk?.view?.collectAsState()?.value
    Column(
        modifier.width(SIDE_WIDTH).fillMaxHeight().background(look.side)
            .padding(top = CORNER_TOP, bottom = 16.dp).semantics { contentDescription = t.sideRegion },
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
            Body(shown, t, queryState, app, study, open, view, today, page, picturesState)
        }
        // Footer: how many data files the study holds.
        Say(
            t.sideData(view.dataFiles.size), Modifier.padding(horizontal = 20.dp),
            type.tiny, look.ink2
        )
    }
}


// The shared head of a side.

/**
 * A section head: the label, then a small `plus` button to add when [add] is given.
 */
@Composable
private fun Head(text: String, add: String?, onAdd: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 32.dp).padding(start = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the label all the width left over, which pushes the plus button to the
        // end of the row.
        Heading(text, Modifier.weight(1f), type.tinyStrong)
        // When add is null the head is the label alone, with no button.
        if (add != null) {
            SignButton(BenchIcons.Plus, add, onClick = onAdd)
        }
    }
}

/**
 * A row's words: its title, its state (stressed in the accent colour while it
 * waits), and the nearest document a search found, if any.
 */
@Composable
private fun RowWords(title: String, state: String, waits: Boolean, hit: Hit?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Say(title, null, type.listTitle, maxLines = 3)
        // A waiting row changes both the type weight and the colour of its state.
        Say(state, null, if (waits) type.tinyStrong else type.tiny,
            if (waits) look.accent else look.ink2)
        HitWords(hit)
    }
}

/** The quoted nearest-document line a semantic search adds, when there is one. */
@Composable
private fun HitWords(hit: Hit?) {
    if (hit == null) return
    // A hit without a snippet draws nothing, the same as no hit at all.
    val snippet = hit.snippet ?: return
    Say(words.hitLine(placeWords(hit.place), snippet), null, type.tiny, look.ink2, maxLines = 3)
}

/**
 * One side-list row: the thumbnail, then a column with the name, at most one status marker and the
 * search hit.
 */
@Composable
private fun FigureRow(item: FigureItem, picture: FigurePicture?, hit: Hit?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val t = words
        FigureThumb(picture)
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Say(
                if (item.kind == FigureKind.Panels) t.sidePanels(item.name) else item.name,
                style = type.listName, maxLines = 3,
            )
            // A stopped picture whose data changed gets a marker; otherwise a draft is marked as such.
            if (picture is FigurePicture.Stopped && picture.dataChanged) {
                Say(t.sideDataChanged, style = type.tinyStrong, color = look.accent)
            } else if (item.isDraft) {
                Say(t.sideDraftFigure, style = type.tiny, color = look.ink2)
            }
            HitWords(hit)
        }
    }
}

/** Why a search row matched, in the words of the field it matched in. */
@Composable
private fun placeWords(place: SearchPlace): String {
    val w = words
    // With no else branch, each new SearchPlace value needs a label here before this compiles.
    return when (place) {
        // Title and Name matches get the same label.
        SearchPlace.Title, SearchPlace.Name -> w.fieldTitle
        SearchPlace.Question -> w.fieldQuestion
        SearchPlace.Prediction -> w.fieldPrediction
        SearchPlace.Criteria -> w.fieldCriteria
        SearchPlace.Tried -> w.fieldTried
        SearchPlace.Result -> w.fieldResult
        SearchPlace.Judgment -> w.fieldJudgment
        SearchPlace.Next -> w.fieldNext
        SearchPlace.Why -> w.fieldWhy
        SearchPlace.Own -> w.hitOwn
        SearchPlace.Legend -> w.hitLegend
        SearchPlace.DataFile -> w.hitData
        SearchPlace.Columns -> w.hitColumns
    }
}

/** A human word for where one result stands. */
@Composable
fun phaseWords(item: RecordItem, today: LocalDate): String {
    val t = words
    return when (item.phase) {
        Phase.Draft -> t.phaseDraft
        Phase.Running -> item.due?.let { t.phaseRunningUntil(t.day(it, today)) } ?: t.phaseRunning
        // A due result that is not yet judged reads as to judge; otherwise due must be set.
        Phase.Due -> if (item.hasResult && item.judgment == null) t.phaseToJudge else t.phaseDue(t.day(item.due!!, today))
        // The Judged phase requires a judgment.
        Phase.Judged -> item.judgment!!.let { judgment ->
            item.next?.let { t.judgedLine(judgmentWords(judgment), nextWords(it)) }
                ?: judgmentWords(judgment)
        }
        Phase.Newer -> t.phaseNewer
        Phase.Unreadable -> t.phaseUnreadable
        Phase.Predicting -> t.phasePredicting
        Phase.ToJudge -> t.phaseToJudge
    }
}

@Composable
fun judgmentWords(judgment: Judgment): String = with(words) {
    when (judgment) {
        Judgment.AsPredicted -> judgmentAsPredicted
        Judgment.NotAsPredicted -> judgmentNotAsPredicted
        Judgment.Undecided -> judgmentUndecided
    }
}

@Composable
fun nextWords(next: NextStep): String = with(words) {
    when (next) {
        NextStep.Continue -> nextContinue
        NextStep.Change -> nextChange
        NextStep.Stop -> nextStop
    }
}

/** A path, shortened for display.
 *
 *  A place in iCloud Drive is shown from the iCloud name, a home-folder path
 *  from `~`, and any other path as it is. [names] keeps at most that many
 *  names from the end. The parts are joined with "/". */
fun shortPath(path: Path, platform: Platform, names: Int = Int.MAX_VALUE): String {
    val drive = platform.iCloudDrive
    val (start, rest) = when {
        // iCloud is checked before home, so a drive inside home still shows by its iCloud name.
        drive != null && path.startsWith(drive) -> "iCloud Drive" to drive.relativize(path)
        path.startsWith(platform.home) -> "~" to platform.home.relativize(path)
        else -> null to path
    }
    val parts = listOfNotNull(start) +
        rest.map { it.toString() }.filter { it.isNotEmpty() }
    // Example: with home /home/u, /home/u/docs/a.txt gives "~", "docs", "a.txt"; names = 2 keeps
    // "docs/a.txt".
    val shown = parts.takeLast(names)
    // Only a whole absolute path outside home and iCloud gets a leading slash.
    val prefix = if (start != null || shown.size != parts.size || !path.isAbsolute) ""
        else "/"
    return prefix + shown.joinToString("/")
}

/** Scrolling body of the side panel: the search hint, then the record and figure lists with their headers. */
@Composable
private fun ColumnScope.Body(found: Found, t: Texts, query: State<String>, app: BenchApp, study: Study, open: DeskView?, view: StudyView, today: LocalDate, page: Page, pictures: State<Map<String, FigurePicture>>) {
    Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // When a search finds nothing in either list, one message with the trimmed query replaces
        // both sections.
        if (query.value.isNotBlank() && found.records.isEmpty() && found.figures.isEmpty()) {
            Say(t.sideNothing(query.value.trim()), Modifier.padding(horizontal = 10.dp), style = type.small, color = look.ink2)
        } else {
            // While searching, a section is only shown when it has hits.
            if (found.records.isNotEmpty() || query.value.isBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The add action is hidden when the view is newer.
                    Head(t.sideRecords, if (view.isNewer) null else t.sideNewRecord, onAdd = { app.act(newRecordAction(study)) })
                    // An open record with no file has no entry in the list, so it gets its own
                    // active row, which is hidden while searching.
                    if (open != null && open.file == null && query.value.isBlank()) {
                        RowFace(active = true, onClick = {}) { newRecordEntry(open, t) }
                    }
                    // The empty-list hint is left out while an open record is already shown above.
                    if (found.records.isEmpty() && open == null) Say(t.sideNoRecords, Modifier.padding(horizontal = 10.dp), style = type.small, color = look.ink2)
                    for ((item, hit) in found.records) {
                        val isOpen = open?.file == item.file
                        RowFace(active = isOpen, onClick = { app.act { sideOpenRecord(study, item) } }) { recordEntry(item, today, hit) }
                    }
                }
            }
            if (found.figures.isNotEmpty() || query.value.isBlank()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Head(t.sideFigures, if (view.isNewer) null else t.sideNewFigure, onAdd = { app.act { sideNewFigure(study) } })
                    for ((item, hit) in found.figures) {
                        // Keyed on name and version, so the picture loads again when a figure
                        // changes, and the load is cancelled when its row leaves.
                        LaunchedEffect(item.name, item.version) { sideWantFigure(study, item) }
                        // A figure row is active only while a figure page with the same name is
                        // shown.
                        val active = (page as? Page.Figure)?.work?.name == item.name
                        RowFace(active = active, onClick = { app.act { sideOpenFigure(study, item) } }) { figureEntry(item, hit, pictures) }
                    }
                }
            }
        }
    }
}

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

/** The search field at the top of the side panel. Every edit is kept locally and handed
 *  straight to [Study.search]; the clear button searches for the empty text. */
@Composable private fun SearchBox(app: BenchApp, study: Study, query: String, modifier: Modifier) {
    val c = LocalColors.current
    val t = LocalTexts.current
    // Remembered without a key, so the caret and selection survive recomposition; query only seeds
    // the first value.
    var value by remember { mutableStateOf(TextFieldValue(query)) }
    val focus = remember { FocusRequester() }
    val asked by app.findAsked.collectAsState()
    // A find request from elsewhere puts the caret here and selects the query.
    var seen by remember { mutableStateOf(asked) }
    // Texts this field has handed to the search that the query has not yet caught up with.
    val sent = remember { mutableListOf<String>() }
    var shownQuery by remember { mutableStateOf(query) }
    // When the query changes outside this field (Escape, the clear button or any other caller),
    // the field takes the new text with the caret at its end.
    if (query != shownQuery) {
        shownQuery = query
        val i = sent.lastIndexOf(query)
        if (i >= 0) sent.subList(0, i + 1).clear()
        else if (value.text != query) value = TextFieldValue(query, TextRange(query.length))
    }
    LaunchedEffect(asked) {
        // The effect also runs on first composition, and this comparison makes that run do
        // nothing.
        if (asked != seen) {
            seen = asked
            value = value.copy(selection = TextRange(0, value.text.length))
            focus.requestFocus()
        }
    }
    val interaction = remember { MutableInteractionSource() }
    // Fed by the same source the field reports to, so the accent border follows keyboard focus.
    val focused by interaction.collectIsFocusedAsState()
    BasicTextField(
        value = value,
        onValueChange = {
            if (it.text != value.text) sent += it.text
            value = it
            study.search(it.text)
        },
        modifier = modifier.focusRequester(focus).semantics { contentDescription = t.sideSearch }
            // Escape clears a non-empty query instead of leaving the field.
            .onPreviewKeyEvent { e ->
                if (e.key == Key.Escape && query.isNotEmpty()) {
                    // Both key-down and key-up are consumed, but the clear happens once, on key-down.
                    if (e.type == KeyEventType.KeyDown) study.search("")
                    true
                } else false
            },
        singleLine = true,
        textStyle = type.small.copy(color = c.ink),
        visualTransformation = Spelled(type),
        cursorBrush = SolidColor(c.accent),
        interactionSource = interaction,
    ) { field ->
        Row(
            modifier = Modifier
                .background(c.surface, ControlShape)
                .border(2.dp, if (focused) c.accent else Color.Transparent, ControlShape)
                .heightIn(min = 36.dp)
                .padding(start = 10.dp, end = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sign(BenchIcons.Search, c.ink2)
            // Weight gives the field whatever width the icon and clear button leave.
            Box(modifier = Modifier.weight(1f)) {
                // Placeholder shown while the query is empty.
                if (query.isEmpty()) {
                    // Drawn first so the field, drawn after it in the same box, sits on top and
                    // still takes input.
                    Say(t.sideSearch, style = type.small, color = c.ink2, maxLines = 1)
                }
                field()
            }
            // Keyed on query rather than the local text, like the placeholder.
            if (query.isNotEmpty()) {
                SignButton(BenchIcons.Close, t.sideSearchClear, size = 28.dp, tint = c.ink2) { study.search("") }
            }
        }
    }
}

/** Starts a new figure in the study. */
private suspend fun sideNewFigure(study: Study) { study.newFigure() }

/** Starts a new record in the study. */
private suspend fun sideNewRecord(study: Study) { study.newRecord() }

/** Opens the item's figure by name in the study. */
private suspend fun sideOpenFigure(study: Study, item: FigureItem) { study.openFigure(item.name) }

/** Opens the record stored in the item's file. */
private suspend fun sideOpenRecord(study: Study, item: RecordItem) { study.openRecord(item.file) }

/** Asks the study's shelf for the item's figure at the item's version. */
private fun sideWantFigure(study: Study, item: FigureItem) {
    // Runs without suspending, unlike the other side actions here.
    study.shelf.want(item.name, item.version)
}
