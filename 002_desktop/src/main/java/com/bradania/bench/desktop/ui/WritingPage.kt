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
import androidx.compose.runtime.mutableStateOf
import com.bradania.bench.desktop.state.DeskPage
import com.bradania.bench.desktop.state.Field
import androidx.compose.foundation.layout.fillMaxWidth
import com.bradania.bench.desktop.state.Citation
import com.bradania.bench.desktop.state.Citations
import com.bradania.bench.desktop.state.Ground
import com.bradania.bench.desktop.state.RecordText
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.SectionKey
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import com.bradania.bench.desktop.texts.Texts
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import com.bradania.bench.desktop.state.PredictionFact
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.MutableState
import com.bradania.bench.desktop.state.FolderReader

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
            WritingPageBody(app, desk, v, today, predictionFocus, dueFocus, study, this)
        }
    }
}

// Shows the earlier entry this one follows, or, when it follows none, a menu of
// writable entries in the folder that it could follow.
@Composable
fun EarlierLine(app: BenchApp, study: Study, folder: StudyView, desk: RecordDesk, v: DeskView,
                modifier: Modifier = Modifier) {
    val t = words
    val earlier = v.earlier
    val isOpen = remember { mutableStateOf(false) }
    val record = v.record
    val own = record?.id
    val today = app.platform.now().toLocalDate()
    // This entry and every entry that follows it, directly or through others.
    val after = buildSet {
        if (own != null) add(own)
        var grew = true
        while (grew) {
            // addAll returns true only when a new id joins, so the loop stops once no further
            // follower is found; it ends because the set only grows within the folder.
            grew = addAll(folder.records
                .filter { it.record.follows in this }
                .mapNotNull { it.id })
        }
    }
    // Entries already after this one are left out so that following one of them cannot make a
    // loop.
    val writable = folder.records.filter { it.record.isWritable && it.id != null && it.id !in after }
    // Newest first.
    val lines = writable
        .sortedByDescending { it.created?.toInstant() }
        .map { MenuLine(it.title, phaseWords(it, today)) { desk.follow(it.record) } }
    val canChange = !desk.isReadOnly && lines.isNotEmpty()

    when {
        earlier != null -> Wrap(modifier, 6) { earlierLineFollowed(t, earlier, app, study, desk) }
        // The menu shows only for an unsaved entry or on the Writing page.
        canChange && (v.record == null || v.page == DeskPage.Writing) ->
            Menu(isOpen.value, { isOpen.value = false }, lines) {
                earlierLinePick(t, modifier, isOpen)
            }
    }
}

// Asks which of the record's lines is the prediction. Skipped once dismissed, when no
// line could be one, on a read-only desk, or when the prediction is already filled in.
@Composable
private fun WhichIsPrediction(app: BenchApp, desk: RecordDesk, v: DeskView) {
    val record = v.record ?: return
    // Keyed on desk, so a dismissal lasts only for this desk and a new desk asks again.
    val isAsked = remember(desk) { mutableStateOf(true) }
    val possible = RecordDesk.possiblePredictions(record)
    if (!isAsked.value || possible.isEmpty() || desk.isReadOnly ||
        v.text(Field.Prediction).isNotBlank()) return
    val t = words
    Ask(t.whichIsPrediction, null) { whichIsPredictionChoices(possible, app, desk, isAsked) }
}

@Composable
private fun Sheet(app: BenchApp, desk: RecordDesk, v: DeskView, today: LocalDate,
                   prediction: FocusRequester, due: FocusRequester, modifier: Modifier) {
    Card(modifier, radius = 24.dp) { SheetCard(v, today, desk, app, prediction, due) }
}

/**
 * The grounds column for one record: a card for each citation found in the
 * record's fields, followed by cards from the earlier record when there is one.
 */
@Composable
private fun Grounds(
    app: BenchApp,
    study: Study,
    desk: RecordDesk,
    v: DeskView,
    modifier: Modifier,
) {
    val t = words
    val record = v.record
    val fields = v.fields
    // Keyed on record and fields only, so other changes to v reuse the cached grounds until one of
    // these two changes.
    val grounds = remember(record, fields) { desk.grounds(v) }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Heading(t.groundsTitle, style = type.study, color = look.ink)
        // The empty note ignores the earlier record, so it can appear above earlier cards.
        if (grounds.isEmpty() && !hasLinkGrounds(v)) {
            Say(t.groundsNone, style = type.small, color = look.ink2)
        }
        grounds.forEach { (field, c) -> CitationCard(desk, field, c) }
        v.earlier?.let { EarlierCards(desk, v, it) }
    }
}

@Composable
private fun CitationCard(desk: RecordDesk, field: Field, c: Citation) {
    val t = words
    val ground = c.ground
    if (ground is Ground.Unverified) {
        // Unverified grounds get a note that names the reason in plain words.
        val reason =
            when (ground.reason) {
                "no_passage" -> t.groundNoPassage
                "not_supported" -> t.groundNotSupported
                "not_found" -> t.groundNotFound
                "no_text" -> t.groundNoText
                else -> t.groundOther
            }
        Card(Modifier.fillMaxWidth(), padding = 16.dp, gap = 8.dp) { GroundCardBody(c, reason, desk, t, field) }
        return
    }
    Card(Modifier.fillMaxWidth(), padding = 16.dp, gap = 8.dp) { groundCardContent(c, ground, t, desk, field) }
}

/**
 * Cards from the earlier record: its next-steps text, and the quoted citations
 * of its question section that the current question text does not already contain.
 */
@Composable
private fun EarlierCards(desk: RecordDesk, v: DeskView, earlier: RecordFile) {
    val t = words
    val next = RecordText.shown(earlier, Field.Next)
    // Blank next-steps text produces no card.
    if (next.isNotBlank()) {
        Card(Modifier.fillMaxWidth(), padding = 16.dp, gap = 6.dp) { earlierNextContent(t, next) }
    }
    // Only citations that carry a quote become cards.
    val priorCitations =
        remember(earlier) {
            // Keyed on earlier alone. A record without a question section is read as empty text
            // rather than null.
            val sec = earlier.section(SectionKey.Question)
            Citations.of(sec?.text ?: "").filter { it.quote != null }
        }
    priorCitations.forEach { cit ->
        if (v.text(Field.Question).contains(cit.paragraph)) return@forEach
        Card(Modifier.fillMaxWidth(), padding = 16.dp, gap = 8.dp) { earlierQuoteContent(t, cit, desk) }
    }
}

/** The writing page's body: the sheet beside its grounds when there is room, stacked otherwise. */
@Composable
private fun WritingPageBody(app: BenchApp, desk: RecordDesk, v: DeskView, today: LocalDate,
                            prediction: FocusRequester, due: FocusRequester, study: Study, scope: BoxWithConstraintsScope) {
    // Both layouts receive the same remembered requesters, so crossing the width threshold keeps
    // the focus handles.
    with(scope) {
        // At 760dp or wider the sheet and grounds sit side by side and split the width 3:2. At
        // 1200dp, after the 24dp gap, the grounds' share would be 470.4dp, so the 420dp cap
        // applies.
        if (maxWidth >= 760.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Sheet(app, desk, v, today, prediction, due, Modifier.weight(3f))
                Grounds(app, study, desk, v, Modifier.weight(2f).widthIn(max = 420.dp))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
                Sheet(app, desk, v, today, prediction, due, Modifier.fillMaxWidth())
                Grounds(app, study, desk, v, Modifier.fillMaxWidth())
            }
        }
    }
}

// The sheet's buttons: lock (or lock again) unless it is locked and unchanged,
// and back to the result when locked or once a result exists.
@Composable
private fun Buttons(isLocked: Boolean, isEdited: Boolean, t: Texts, app: BenchApp, desk: RecordDesk, v: DeskView) {
    // Editing a locked sheet brings the button back as lock again.
    if (!isLocked || isEdited) {
        MainButton(if (isLocked) t.lockAgain else t.lock) {
            app.act { desk.lock() }
        }
    }
    // A missing prediction counts as having no result.
    if (isLocked || (v.record != null && v.prediction?.hasResult == true)) {
        QuietButton(t.backToResult, height = 44.dp) {
            desk.show(DeskPage.Facing)
        }
    }
}

@Composable
private fun ColumnScope.DueFieldSection(
    v: DeskView,
    today: LocalDate,
    t: Texts,
    desk: RecordDesk,
    due: FocusRequester,
) {
    // getValue throws if the view's field map has no Due entry, so every DeskView handed here must
    // carry one.
    val fv = v.fields.getValue(Field.Due)
    val dueDate = fv.text
    val dueRev = fv.revision

    val labelText = t.fieldDue
    // The change handler is remembered per desk, so it is rebuilt only when the desk instance
    // changes. The box is disabled while the desk is read-only.
    DateBox(
        text = dueDate,
        revision = dueRev,
        today = today,
        name = labelText,
        isEnabled = !desk.isReadOnly,
        focus = due,
        onDay = remember(desk) { { date -> dueTyped(desk, date) } },
    )

    FieldTrouble(desk, v, Field.Due)

    // Only a refusal aimed at the Due spot is shown under this field; refusals for other spots are
    // left to their own sections.
    v.refusal?.takeIf { it.spot == Spot.Due }?.let { Refused(it.reason) }
}

@Composable
private fun BoxWithConstraintsScope.SheetLockLayout(
    t: Texts,
    isLocked: Boolean,
    isEdited: Boolean,
    app: BenchApp,
    desk: RecordDesk,
    v: DeskView,
) {
    // Lock note sits beside the buttons when wide enough, below them otherwise.
    val isWide = maxWidth >= 480.dp
    if (isWide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Wrap {
                Buttons(isLocked, isEdited, t, app, desk, v)
            }
            // weight(1f) gives the note whatever width the buttons leave, so long text wraps
            // beside them.
            Say(
                text = t.lockNote,
                modifier = Modifier.weight(1f),
                style = type.small,
                color = look.ink2,
            )
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Wrap {
                Buttons(isLocked, isEdited, t, app, desk, v)
            }
            Say(
                text = t.lockNote,
                style = type.small,
                color = look.ink2,
            )
        }
    }
}

// Content of the writing sheet's card: the labelled fields, the lock line,
// the constrained box and the go-to-result link.
@Composable
private fun ColumnScope.SheetCard(
    v: DeskView,
    today: LocalDate,
    desk: RecordDesk,
    app: BenchApp,
    predictionFocus: FocusRequester,
    due: FocusRequester,
) {
    val t = words
    // With no prediction, the sheet is treated as unlocked. This one flag drives the lock line,
    // the prediction field and the link below.
    val isLocked = v.prediction?.isLocked ?: false

    // A locked prediction shows its lock line above the fields.
    if (isLocked) {
        LockLine(v = v, today = today)
    }

    Labeled(t.fieldQuestion) {
        sheetQuestionField(app = app, desk = desk, v = v, t = t)
    }

    Labeled(t.fieldPrediction, note = t.predictionHint) {
        sheetPredictionField(app = app, desk = desk, v = v, prediction = predictionFocus, isLocked = isLocked)
    }

    Labeled(t.fieldCriteria, note = t.criteriaHint) {
        sheetCriteriaField(app = app, desk = desk, v = v)
    }

    Labeled(t.fieldDue, note = t.dueHint) {
        DueFieldSection(v = v, today = today, t = t, desk = desk, due = due)
    }

    // A read-only desk shows no rule and no actions.
    if (desk.isReadOnly) return

    // Reached only on an editable desk. The fields above show in both cases.
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Rule()

        // Edited unless the prediction's facts include Unchanged.
        val isEdited = !PredictionFact.of(v).contains(PredictionFact.Unchanged)
        BoxWithConstraints {
            SheetLockLayout(
                t = t,
                isLocked = isLocked,
                isEdited = isEdited,
                app = app,
                desk = desk,
                v = v,
            )
        }

        val prediction = v.prediction
        // The result link is offered only for an unlocked, saved record without a result.
        if (!isLocked && v.record?.isDraft == false && prediction?.hasResult != true) {
            Link(
                text = t.goToResult,
                onClick = remember(app, desk) { { app.act { lockOrShowWriting(desk) } } },
            )
        }
    }
}

/**
 * Content of a ground card: the cited words with an unverified mark, the quote if any,
 * the reason, and a Remove action unless the desk is read-only.
 */
@Composable
private fun GroundCardBody(
    citation: Citation,
    why: String,
    desk: RecordDesk,
    t: Texts,
    field: Field,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Weight without fill lets long cited words wrap in the leftover width while short
            // ones stay narrow, so the unverified mark sits right after them and is never pushed
            // off the row.
            Say(
                citationWords(citation),
                style = type.bodyStrong,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Every ground card shows this mark, whatever the citation holds.
            Unverified()
        }
        // A citation without a quote adds no line, so the reason sits directly under the words.
        citation.quote?.let { Say(it, style = type.small) }
        Say(why, style = type.small)
        // A read-only view writes nothing, so its grounds drop the Remove action.
        if (!desk.isReadOnly) {
            AskButton(text = t.removeCitation, onClick = { desk.remove(field, citation) })
        }
    }
}

@Composable
private fun GroundCardNote(text: String) {
    Say(text)
}

/** The body of a citation card: its selectable quote, the citation's words, a note when its ground
 *  hasn't been looked at, and a way to remove it unless the desk is read-only. */
@Composable
private fun ColumnScope.groundCardContent(
    citation: Citation, ground: Ground, t: Texts, desk: RecordDesk, field: Field,
) {
    citation.quote?.let { SelectionContainer { Say(it) } }
    val s = citationWords(citation)
    // With no quote above them, the citation's words become the card's main text, so they get the
    // stronger style and ink.
    Say(s, style = if (citation.quote == null) type.bodyStrong else type.small,
        color = if (citation.quote == null) look.ink else look.ink2)
    if (ground == Ground.NotLooked) Say(t.groundNotLooked, style = type.small, color = look.ink2)
    if (!desk.isReadOnly) {
        // Keyed on desk, field and citation so the handler is rebuilt when any of them changes; an
        // older lambda would remove from the wrong field or citation.
        Link(t.removeCitation, onClick = remember(desk, field, citation) { { desk.remove(field, citation) } })
    }
}

/** The earlier decision, rendered through ProseView beneath its label. */
@Composable
private fun ColumnScope.earlierNextContent(t: Texts, next: String) {
    Say(t.earlierDecided, style = type.small, color = look.ink2)
    ProseView(next)
}

/**
 * Shows the earlier quote with its chip and, unless the desk is read-only, a link to add it.
 */
@Composable
private fun ColumnScope.earlierQuoteContent(t: Texts, citation: Citation, desk: RecordDesk) {
    Say(t.earlierQuote, style = type.small, color = look.ink2)
    // Callers must pass a citation with a quote, since a null quote throws here.
    SelectionContainer { Say(citation.quote!!) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Chips(listOf(citation))
        if (!desk.isReadOnly) Link(t.addToThis, onClick = remember(desk, citation) { { desk.add(citation) } })
    }
}

// The earlier line when the record already follows one: its title as a link,
// and, on a writable desk, a button that drops the link.
@Composable
private fun earlierLineFollowed(
    t: Texts,
    earlier: RecordFile,
    app: BenchApp,
    study: Study,
    desk: RecordDesk,
) {
    Say(t.earlierLine, style = type.small, color = look.ink2)
    Link(
        FolderReader.titleOf(earlier),
        maxLines = 1,
        onClick = remember(app, study, earlier) { { app.act { study.openRecord(earlier.file) } } },
    )
    // A read-only desk still shows the link, but cannot drop it.
    if (!desk.isReadOnly) {
        SignButton(
            BenchIcons.Close,
            t.followNone,
            size = 24.dp,
            tint = look.ink2,
            onClick = remember(desk) { { desk.follow(null) } },
        )
    }
}

// The earlier line when nothing is followed yet: a link that opens the picker.
@Composable
private fun earlierLinePick(t: Texts, modifier: Modifier, isOpen: MutableState<Boolean>) {
    Link(t.followPick, modifier, onClick = remember { { isOpen.value = true } })
}

// Offers at most six possible predictions, then a way to decline them all.
@Composable
private fun whichIsPredictionChoices(
    possible: List<String>,
    app: BenchApp,
    desk: RecordDesk,
    isAsked: MutableState<Boolean>,
) {
    for (heading in possible.take(6)) {
        // Keyed on the heading so each button keeps its own handler; picking one seeds the new
        // record's prediction with that heading.
        AskButton(heading, remember(app, desk, heading) { { app.act { desk.name(Field.Prediction, heading) } } })
    }
    // Declining only hides the question; nothing is seeded.
    AskButton(words.noneOfThem, remember(isAsked) { { isAsked.value = false } })
}

@Composable
private fun ColumnScope.sheetQuestionField(app: BenchApp, desk: RecordDesk, v: DeskView, t: Texts) {
    GroundedField(app, desk, v, Field.Question, hint = t.questionHint, minLines = 3, enabled = true)
}

@Composable
private fun ColumnScope.sheetPredictionField(
    app: BenchApp,
    desk: RecordDesk,
    v: DeskView,
    prediction: FocusRequester,
    isLocked: Boolean,
) {
    GroundedField(
        app,
        desk,
        v,
        Field.Prediction,
        style = type.predictionField,
        minLines = 2,
        focus = prediction,
        enabled = !isLocked,
    )
    // Only a refusal aimed at the prediction is shown under it.
    v.refusal
        ?.takeIf { it.spot == Spot.Prediction }
        ?.let { Refused(it.reason) }
}

@Composable
private fun ColumnScope.sheetCriteriaField(app: BenchApp, desk: RecordDesk, v: DeskView) {
    GroundedField(app, desk, v, Field.Criteria, style = type.reading, minLines = 2)
}

// A picked due date is typed into the field as text; no date clears it.
private fun dueTyped(desk: RecordDesk, date: LocalDate?) {
    // LocalDate.toString writes the date in ISO form, year-month-day, so the field holds the same
    // text a person would type.
    desk.typed(Field.Due, date?.toString() ?: "")
}
