/*
 * Composable pieces of a record sheet, built on a RecordDesk and a DeskView snapshot: prose and
 * title fields, per-field conflict and refusal notices, file-level notices, the prediction lock
 * line, and a fallback view for a record the desk cannot show. Each piece reads its state from the
 * DeskView, and user actions go back as calls on RecordDesk, some wrapped in app.act. Opening a
 * folder is the exception: it calls app.platform.show. Field state is read with v.fields.getValue,
 * so the view needs an entry for every Field it renders. Editing is turned off whenever
 * desk.isReadOnly is true.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.PredictionFact
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.Spot
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.Trouble
import com.bradania.bench.records.Author
import java.time.LocalDate

/**
 * Horizontal inset shared by the bare title box and the trouble column under it, so their text
 * lines up.
 */
internal val BARE = 10.dp

@Composable
internal fun fieldWords(field: Field): String {
    // The when is an exhaustive expression, so a new Field value will not compile until it has a
    // label here.
    val t = words
    return when (field) {
        Field.Title -> t.fieldTitle;      Field.Question -> t.fieldQuestion
        Field.Prediction -> t.fieldPrediction; Field.Criteria -> t.fieldCriteria
        Field.Due -> t.fieldDue;          Field.Tried -> t.fieldTried
        Field.Result -> t.fieldResult;    Field.Judgment -> t.fieldJudgment
        Field.Next -> t.fieldNext;        Field.Why -> t.fieldWhy
    }
}

/**
 * One prose field of the sheet: a text block, and any conflict it has woken.
 *
 * The title has its own, [TitleField], which commits on Enter.
 */
@Composable
internal fun RecordField(
    desk: RecordDesk,
    v: DeskView,
    field: Field,
    modifier: Modifier = Modifier,
    style: TextStyle = type.body,
    hint: String? = null,
    minLines: Int = 1,
    name: String? = fieldWords(field),
    focus: FocusRequester? = null,
    phrased: Boolean = false,
    onPaste: (() -> Boolean)? = null,
    enabled: Boolean = true,
) {
    // getValue throws if the view has no entry for this field.
    val f = v.fields.getValue(field)
    // Remembered on desk and field, so TextBox gets the same callback across recompositions. The
    // composing flag is passed through, so the desk can tell text that is still being composed
    // from final text.
    val onChange = remember(desk, field) { { text: String, composing: Boolean -> desk.typed(field, text, composing) } }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null name becomes an empty label. The box is editable only when the caller allows it
        // and the desk is not read-only.
        TextBox(
            f, name.orEmpty(), onChange, Modifier.fillMaxWidth(),
            style = style, hint = hint, minLines = minLines,
            enabled = enabled && !desk.isReadOnly,
            phrased = phrased,
            padding = PaddingValues(12.dp, 10.dp),
            focusRequester = focus,
            onPaste = onPaste,
        )
        // Any conflict or refusal appears below the box, in the same 8.dp-spaced column.
        FieldTrouble(desk, v, field)
    }
}

/** Whatever field-level trouble there is: the other version of a conflict, or the reason it could not land. */
@Composable
internal fun FieldTrouble(desk: RecordDesk, v: DeskView, field: Field) {
    val t = words
    val f = v.fields.getValue(field)
    // The refusal is shown on its own and does not depend on a conflict, so a field can show both
    // a refusal and a conflict card.
    f.refusal?.let { Refused(it) }
    // With no other version there is no conflict card, and the function stops here.
    val theirs = f.theirs ?: return
    Ask(t.conflictTitle, null, compact = true) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column {
                Say(t.conflictFile, style = type.tinyStrong, color = look.ink2)
                SelectionContainer {
                    // A blank other version is shown as the conflictEmpty text, so the card never
                    // shows an empty block.
                    Say(theirs.ifBlank { t.conflictEmpty }, style = type.small)
                }
            }
            Wrap {
                AskButton(t.conflictMine, remember(desk, field) { { desk.keepMine(field) } })
                AskButton(t.conflictTheirs, remember(desk, field) { { desk.takeTheirs(field) } })
                // Keeping both is offered only for multi-line fields with text on both sides.
                if (!field.isOneLine && theirs.isNotBlank() && f.text.isNotBlank()) {
                    // For example, a multi-line field where mine is "A" and theirs is "B" gets
                    // three buttons. If either side is blank, only mine and theirs are offered.
                    AskButton(t.conflictBoth, remember(desk, field) { { desk.keepBoth(field) } })
                }
            }
        }
    }
}

/** Buttons and trouble share a line when there is room for them, and wrap when there is not. */
@Composable
internal fun Wrap(
    modifier: Modifier = Modifier,
    gap: Int = 8,
    content: @Composable () -> Unit,
) {
    // The horizontal gap can be set by the caller, but the space between wrapped rows is always
    // 8.dp.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(gap.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** The title field: a heading that commits on Enter. */
@Composable
internal fun TitleField(
    desk: RecordDesk,
    v: DeskView,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The text box is single-line and bare, and its label comes from words.fieldTitle. The
        // change lambda is not remembered here, unlike in RecordField.
        TextBox(
            v.fields.getValue(Field.Title), words.fieldTitle,
            { text, composing -> desk.typed(Field.Title, text, composing) },
            Modifier.fillMaxWidth().semantics { heading() },
            style = type.title,
            hint = words.titleHint,
            singleLine = true,
            enabled = !desk.isReadOnly,
            bare = true,
            phrased = true,
            padding = PaddingValues(BARE, 4.dp),
            // Enter on the title commits it.
            onEnter = desk::titleDone,
            focusRequester = focus,
        )
        // The trouble column is inset by BARE so it lines up with the bare title text above.
        Column(Modifier.padding(horizontal = BARE)) {
            FieldTrouble(desk, v, Field.Title)
        }
    }
}

/** Trouble with the file itself, which is not any one field's. */
@Composable
internal fun FileNotices(app: BenchApp, study: Study, desk: RecordDesk, v: DeskView) {
    val t = words
    // When the file is gone, the user can restore it through desk.putBack inside app.act, or open
    // the study root folder.
    if (v.trouble is Trouble.Gone) {
        Ask(t.troubleGone, null) {
            AskButton(t.troublePutBack, remember(app, desk) { { app.act { desk.putBack() } } })
            AskButton(t.menuShowFolder, remember(app, study) { { app.platform.show(study.folder.root) } })
        }
    }
    if (v.cannotSave) {
        Ask(t.cannotSave, null)
    }
    // A draft asks to be confirmed, naming its agent authors if there are any.
    if (v.record?.isDraft == true && !desk.isReadOnly) {
        // Only authors of kind Agent are kept, joined with ", ". Two agents "A" and "B" give "A,
        // B". With no agents the string is empty, and the plain draftTitle is used instead.
        val agents = v.record.authors
            .filter { it.kind == Author.Kind.Agent }
            .joinToString(", ") { it.name }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Ask(if (agents.isEmpty()) t.draftTitle else t.draftTitleBy(agents), t.draftBody) {
                AskButton(t.draftConfirm, remember(app, desk) { { app.act { desk.confirmDraft() } } })
            }
        }
    }
    // Refusals that concern the whole page or the draft.
    v.refusal?.takeIf { it.spot == Spot.Page || it.spot == Spot.Draft }?.let { Refused(it.reason) }
}

/** The words for one fact about the prediction lock. */
@Composable
internal fun factWords(fact: PredictionFact): String {
    val t = words
    return when (fact) {
        PredictionFact.NotLocked -> t.notLocked
        PredictionFact.NotLockedWhenJudged -> t.notLockedJudged
        PredictionFact.Unchanged -> t.lockedUnchanged
        PredictionFact.EditedAfterLock -> t.editedAfterLock
        PredictionFact.EditedBeforeResult -> t.editedBeforeResult
        PredictionFact.EditedAfterResult -> t.editedAfterResult
        PredictionFact.EditedSomeTime -> t.editedSomeTime
        PredictionFact.LockedAfterResult -> t.lockedAfterResult
        PredictionFact.OriginalMissing -> t.originalMissing
    }
}

@Composable
internal fun LockLine(v: DeskView, today: LocalDate, modifier: Modifier = Modifier) {
    val t = words
    val locked = v.record?.predictionLocked
    // PredictionFact.of derives from the view the facts listed below. Each fact gets its own line.
    val facts = PredictionFact.of(v)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 2.dp)) {
            // The icon and its tint depend only on whether a lock moment exists, not on the facts.
            Sign(
                if (locked != null) BenchIcons.Locked else BenchIcons.Unlocked,
                tint = if (locked != null) look.accent else look.ink2,
            )
        }
        Column {
            if (locked != null) {
                // The lock moment is formatted relative to today by t.moment before it is placed
                // into the lockedAt sentence.
                Say(t.lockedAt(t.moment(locked, today)),
                    style = type.smallStrong, color = look.accent)
            }
            facts.forEach { fact ->
                Say(factWords(fact),
                    style = if (fact == PredictionFact.Unchanged || fact == PredictionFact.NotLocked) {
                        type.small
                    } else {
                        type.smallStrong
                    },
                    color = if (fact == PredictionFact.Unchanged) look.ink2 else look.ink,
                )
            }
        }
    }
}

/**
 * A record the desk cannot show: what went wrong, a way to the file, and its text when there is any.
 */
@Composable
internal fun TextOnly(app: BenchApp, study: Study, file: String?, trouble: Trouble) {
    val t = words
    // Unreadable and Newer carry the raw text. Gone has none, so no text block is shown for it.
    val (says, text) = when (trouble) {
        is Trouble.Unreadable -> t.troubleUnreadable to trouble.text
        is Trouble.Newer -> t.troubleNewer to trouble.text
        is Trouble.Gone -> t.troubleGone to null
    }
    Column(Modifier.padding(horizontal = 32.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Only the last path segment is shown: "notes/a.md" becomes "a.md", and a name with no '/'
        // is shown whole.
        if (file != null) {
            Say(file.substringAfterLast('/'), style = type.title)
        }
        Ask(says, null) {
            AskButton(t.showFile, remember(app, file, study) {
                {
                    // The file path is resolved against the study root. With no file, the root
                    // folder itself is shown.
                    val path = file?.let { study.folder.root.resolve(it) }
                        ?: study.folder.root
                    app.platform.show(path)
                }
            })
        }
        // The raw text of the record, selectable.
        if (text != null) {
            // The raw text sits on a surface-coloured card, and the SelectionContainer lets it be
            // selected and copied.
            SelectionContainer {
                Say(text, Modifier.fillMaxWidth().background(look.surface, CardShape).padding(20.dp),
                    style = type.small)
            }
        }
    }
}
