package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.bradania.bench.records.RecordException

/**
 * A label that names what the field beneath does, optionally with one small line of scope,
 * directly above its field.
 */
@Composable
fun Labeled(
    label: String,
    modifier: Modifier = Modifier,
    note: String? = null,
    labelStyle: TextStyle = type.bodyStrong,
    labelColor: Color = look.ink,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The inner Column keeps label and note together, outside the 6.dp gap before the field.
        Column {
            Say(label, style = labelStyle, color = labelColor)
            // An empty note still takes a line; only null omits it.
            if (note != null) Say(note, style = type.small, color = look.ink2)
        }
        content()
    }
}

/**
 * Why a record change was refused, as words a person can act on, in whichever language is
 * showing.
 */
@Composable
fun refusalWords(reason: RecordException.Reason): String = when (reason) {
    RecordException.Reason.NoFigure -> words.refusalNoFigure
    RecordException.Reason.EmptyPrediction -> words.refusalEmptyPrediction
    RecordException.Reason.JudgmentNeedsPrediction -> words.refusalNeedsPrediction
    RecordException.Reason.Draft -> words.refusalDraft
    RecordException.Reason.ChangedOnDisk -> words.refusalChanged
    RecordException.Reason.DraftFigure -> words.refusalDraftFigure
    // The three front-matter and recipe reasons share one message.
    RecordException.Reason.InvalidFrontMatter,
    RecordException.Reason.FrontMatterLayout,
    RecordException.Reason.InvalidRecipe -> words.refusalFrontMatter
    RecordException.Reason.TextBreaksSections -> words.refusalTextBreaks
    // An invalid name is shown with the read-only words.
    RecordException.Reason.ReadOnly, RecordException.Reason.InvalidName -> words.refusalReadOnly
    RecordException.Reason.AlreadyExists -> words.refusalAgain
}

@Composable
fun Refused(reason: RecordException.Reason) {
    Ask(null, refusalWords(reason), warning = true)
}
