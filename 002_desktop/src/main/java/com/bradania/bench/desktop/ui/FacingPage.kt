package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskPage
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.FigurePicture
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Spot
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.RecordException
import java.time.LocalDate

/**
 * A record's result side: the prediction as it was locked, facing what was tried and what came
 * of it, the linked figures, the judgment and the next step, why, the earlier judgments, and the
 * way on to the next record.
 */
@Composable
fun FacingPage(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    desk: RecordDesk,
    v: DeskView,
    today: LocalDate,
    width: Dp,
) {
    // The side padding is cut by BARE so the title field reaches BARE further out on each side,
    // as on the writing page.
    Column(
        modifier = Modifier.padding(start = 32.dp - BARE, top = 20.dp, end = 32.dp - BARE, bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        EarlierLine(app, study, folder, desk, v, Modifier.padding(horizontal = BARE))
        TitleField(desk, v)
    }
    Column(
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FileNotices(app, study, desk, v)
        // From 900dp the prediction faces the result; below that it sits above it.
        if (width >= 900.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Card(Modifier.weight(2f).widthIn(max = 420.dp), radius = 24.dp) { PredictionSide(desk, v, today) }
                Card(Modifier.weight(3f), radius = 24.dp) { ResultSide(app, study, folder, desk, v, today) }
            }
        } else {
            Card(Modifier.fillMaxWidth(), radius = 24.dp) { PredictionSide(desk, v, today) }
            Card(Modifier.fillMaxWidth(), radius = 24.dp) { ResultSide(app, study, folder, desk, v, today) }
        }
    }
}

/** The prediction as it stands: its lock line, the words, the criteria and the due day. */
@Composable
private fun ColumnScope.PredictionSide(desk: RecordDesk, v: DeskView, today: LocalDate) {
    val t = words
    LockLine(v, today)
    Labeled(t.fieldPrediction) {
        Say(v.text(Field.Prediction), style = type.predictionBeside)
    }
    v.text(Field.Criteria).takeIf { it.isNotBlank() }?.let {
        Labeled(t.fieldCriteria) { Say(it, style = type.small) }
    }
    v.record?.due?.let { Say(t.dueLine(t.day(it, today)), style = type.small, color = look.ink2) }
    if (!desk.isReadOnly) Link(t.editPrediction, style = type.small) { desk.show(DeskPage.Writing) }
}

/** What was tried, what came of it, the figures, and the judgment on it. */
@Composable
private fun ColumnScope.ResultSide(
    app: BenchApp,
    study: Study,
    folder: StudyView,
    desk: RecordDesk,
    v: DeskView,
    today: LocalDate,
) {
    val t = words
    Labeled(t.fieldTried, note = t.triedHint) {
        GroundedField(app, desk, v, Field.Tried, minLines = 2)
    }
    Labeled(t.fieldResult, note = t.resultHint) {
        GroundedField(app, desk, v, Field.Result, minLines = 3, button = true)
        v.refusal?.takeIf { it.spot == Spot.Result }?.let { Refused(it.reason) }
    }
    LinkedFigures(app, study, folder, desk, v)
    Rule()
    Judging(desk, v)
    Labeled(t.fieldJudgment) {
        GroundedField(app, desk, v, Field.Judgment, minLines = 2)
    }
    Labeled(t.fieldNext) {
        GroundedField(app, desk, v, Field.Next, minLines = 2)
    }
    Labeled(t.judgeReason, note = t.whyHint) {
        GroundedField(app, desk, v, Field.Why, minLines = 2)
    }
    v.record?.judged?.let { Say(t.judgedAt(t.moment(it, today)), style = type.small, color = look.ink2) }
    EarlierJudgments(v, today)
    GoOn(app, study, desk, v)
}

/**
 * The figures the record links: each on its sheet with a way to open or unlink it, a figure whose
 * data changed with the offer to draw it again, and ways to link another or make a new one.
 */
@Composable
private fun LinkedFigures(app: BenchApp, study: Study, folder: StudyView, desk: RecordDesk, v: DeskView) {
    val t = words
    val record = v.record
    val linked = record?.figures.orEmpty()
    val pictures by study.shelf.pictures.collectAsState()
    // Keyed on desk, so a refusal from one record is not shown under another.
    val refused: MutableState<RecordException.Reason?> = remember(desk) { mutableStateOf(null) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading(t.sideFigures, style = type.bodyStrong, color = look.ink)
        if (linked.isEmpty()) Say(t.noFigureYet, style = type.small, color = look.ink2)
        for (name in linked) {
            val item = folder.figures.firstOrNull { it.name == name }
            if (item == null) {
                Say(t.figureMissing(name), style = type.small, color = look.ink2)
                continue
            }
            // Asks the shelf for the picture at the figure's version; it loads again when that
            // changes.
            LaunchedEffect(item.name, item.version) { study.shelf.want(item.name, item.version) }
            when (val picture = pictures[name]) {
                is FigurePicture.Drawn -> FigureSheet(name, picture)
                is FigurePicture.Stopped ->
                    if (picture.dataChanged) {
                        Ask(t.figureDataChangedTitle, t.figureDataChangedBody(name)) {
                            AskButton(t.figureDrawAgain) { app.act { acceptFigure(study, name, refused) } }
                            AskButton(t.figureShowData) { app.act { openFigureNamed(study, name) } }
                        }
                    } else {
                        Say(t.figureStopped(name), style = type.small, color = look.ink2)
                    }
                else -> Say(t.figureDrawing, style = type.small, color = look.ink2)
            }
            Wrap(gap = 12) {
                Link(t.openFigureNamed(name), style = type.small) { app.act { openFigureNamed(study, name) } }
                if (!desk.isReadOnly) Link(t.groundRemove, style = type.small) { app.act { unlinkRecord(desk, name) } }
            }
        }
        refused.value?.let { Refused(it) }
        if (!desk.isReadOnly && record != null) {
            val isOpen = remember(desk) { mutableStateOf(false) }
            val lines = folder.figures.filter { it.name !in linked }.map { item ->
                MenuLine(item.title?.let(::plain) ?: item.name, item.name.takeIf { item.title != null }) {
                    app.act { linkFigureOn(desk, item) }
                }
            }.ifEmpty { listOf(MenuLine(t.linkNone, enabled = false, onClick = {})) }
            Wrap(gap = 12) {
                Menu(isOpen.value, { isOpen.value = false }, lines) {
                    QuietButton(if (linked.isEmpty()) t.linkFigure else t.linkAnother, height = 40.dp) { isOpen.value = true }
                }
                QuietButton(t.sideNewFigure, height = 40.dp) { app.act { newFigureFrom(study, record.file) } }
            }
        }
    }
}

/** The judgment on the prediction, then the next step once there is a judgment. */
@Composable
private fun Judging(desk: RecordDesk, v: DeskView) {
    val t = words
    // The words are read here, in composition, and handed to Choices as plain labels.
    val judgments = Judgment.entries.associateWith { judgmentWords(it) }
    val steps = NextStep.entries.associateWith { nextWords(it) }
    Labeled(t.judgeQuestion, note = t.judgeNote) {
        if (desk.isReadOnly) {
            Say(v.judgment?.let { judgments.getValue(it) } ?: "—")
        } else {
            Choices(
                Judgment.entries, v.judgment,
                label = { judgments.getValue(it) },
                title = t.judgeQuestion,
                onSelect = judgeOn(desk),
            )
        }
        v.refusal?.takeIf { it.spot == Spot.Judgment }?.let { Refused(it.reason) }
    }
    if (v.judgment != null) {
        Labeled(t.nextLine) {
            if (desk.isReadOnly) {
                Say(v.next?.let { steps.getValue(it) } ?: "—")
            } else {
                Choices(
                    NextStep.entries, v.next,
                    label = { steps.getValue(it) },
                    title = t.nextLine,
                    onSelect = chooseOn(desk),
                )
            }
        }
    }
}

/** The judgments made before the last one, newest first. */
@Composable
private fun EarlierJudgments(v: DeskView, today: LocalDate) {
    val t = words
    // The newest judgment is the one shown above, so only the ones before it are listed.
    val before = v.judgments.drop(1)
    if (before.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Heading(t.judgmentsBefore)
        for (entry in before) {
            val said = listOfNotNull(entry.judgment?.let { judgmentWords(it) }, entry.next?.let { nextWords(it) })
            Say(
                (listOf(t.moment(entry.at!!, today)) + said).joinToString(" · "),
                style = type.small, color = look.ink2,
            )
        }
    }
}

/** Once judged, the way on: a new record that follows this one. */
@Composable
private fun GoOn(app: BenchApp, study: Study, desk: RecordDesk, v: DeskView) {
    val t = words
    if (desk.isReadOnly || v.record?.judgment == null) return
    Rule()
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        MainButton(t.goOn) { app.act { goOnFromDesk(study, desk) } }
        Say(t.goOnNote, Modifier.weight(1f), style = type.small, color = look.ink2)
    }
}
