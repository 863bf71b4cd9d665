/*
 * Builds a side column: a fixed-height search field stacked above the tabs, with a grip on the
 * right edge that resizes the column between 200 and 360 dp and stores the width in UiSettings.
 * The search field keeps its own editing value and sends every change to study.search. The app's
 * query flow later echoes those texts back, and a list of pending texts lets the field tell its
 * own echoes from outside changes. A separate find-request flow focuses the field and selects its
 * whole text.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.FigurePicture
import com.bradania.bench.desktop.state.Study

@Composable
fun Side(app: BenchApp, study: Study, modifier: Modifier) {
    val t = words
    val query: String by app.query.collectAsState(initial = "")
    val pictures: Map<String, FigurePicture> by app.pictures.collectAsState(initial = emptyMap())
    // Width in dp. It starts at 248 whenever this state is created and changes only through the
    // grip's onSize.
    var width by remember { mutableStateOf(248f) }
    // Handed to SplitGrip as a shared MutableState so the grip can flag an active drag; nothing in
    // this function reads it.
    val dragging = remember { mutableStateOf(false) }
    Row(modifier = modifier.semantics { contentDescription = t.sideRegion }) {
        Column(
            modifier = Modifier.width(width.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            SearchBox(app = app, study = study, query = query, modifier = Modifier.fillMaxWidth().height(30.dp))
            // weight(1f) gives the tabs all the height left after the 30 dp search box and the 6
            // dp gap.
            SideTabs(app = app, study = study, modifier = Modifier.fillMaxWidth().weight(1f))
        }
        // Each new size updates the local width and is stored in UiSettings.sideWidth, truncated
        // to whole dp.
        SplitGrip(
            side = GripSide.RIGHT,
            size = width,
            range = 200f..360f,
            resizing = dragging,
            resizeLabel = t.sideResize,
            onSize = {
                width = it
                UiSettings.sideWidth = it.toInt()
            },
        )
    }
}

@Composable
private fun SearchBox(app: BenchApp, study: Study, query: String, modifier: Modifier) {
    val t = words; val c = look
    val focus = remember { FocusRequester() }
    val asked by app.findAsked.collectAsState()
    // A find request from elsewhere puts the caret here and selects the query.
    var seen by remember { mutableStateOf(asked) }
    // Editing state owned by the field, including caret and selection. It takes the app's query
    // only when that query is not an echo of the field's own typing.
    var value by remember { mutableStateOf(TextFieldValue(query)) }
    // Texts this field has handed to the search that the query has not yet caught up with.
    val sent = remember { mutableListOf<String>() }
    var shownQuery by remember { mutableStateOf(query) }
    // Runs during composition whenever the collected query differs from the last one handled, so
    // each change is reconciled once.
    if (query != shownQuery) {
        shownQuery = query
        // Example: typing a then ab leaves sent as [a, ab]. When query becomes a, index 0 is found
        // and only ab remains, so the field keeps ab instead of jumping back. When query becomes
        // ab, sent empties. If Escape turns query to the empty string, it is not in sent, so the
        // field is reset with the caret at 0.
        val i = sent.lastIndexOf(query)
        if (i >= 0) sent.subList(0, i + 1).clear()
        else if (value.text != query) value = TextFieldValue(query, TextRange(query.length))
    }
    // seen starts equal to asked, so the first composition does not take focus. Only a later
    // change of findAsked selects the text and focuses the field.
    LaunchedEffect(asked) {
        if (asked != seen) {
            seen = asked
            value = value.copy(selection = TextRange(0, value.text.length))
            focus.requestFocus()
        }
    }
    val source = remember { MutableInteractionSource() }
    // Drives the border colour: accent while focused, rule colour otherwise.
    val focused by source.collectIsFocusedAsState()
    // Only text changes are appended to sent, so caret or selection moves leave no entry that the
    // query would never echo. study.search is still called on every change.
    BasicTextField(
        value = value,
        onValueChange = { next ->
            if (next.text != value.text) sent += next.text
            value = next
            study.search(next.text)
        },
        singleLine = true,
        textStyle = type.small.copy(color = c.ink),
        visualTransformation = Spelled(type),
        cursorBrush = SolidColor(c.accent),
        modifier = modifier
            .fillMaxWidth().focusRequester(focus).semantics { contentDescription = t.searchRegion }
            // Escape clears a non-empty query instead of leaving the field.
            .onPreviewKeyEvent { e ->
                if (e.key == Key.Escape && query.isNotEmpty()) {
                    // While the query is non-empty, both key-down and key-up are consumed but only
                    // key-down clears it. With an empty query, Escape passes on to outer handlers.
                    if (e.type == KeyEventType.KeyDown) study.search("")
                    true
                } else false
            },
        interactionSource = source,
        decorationBox = { field ->
            Row(
                Modifier.fillMaxSize()
                    .border(Bevel.frame, if (focused) c.accent else c.rule)
                    .padding(start = 7.dp, end = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    t.search, modifier = Modifier.semantics { contentDescription = t.sideSearch },
                    color = c.inkSoft, style = type.small,
                )
                Spacer(Modifier.width(6.dp))
                // The weighted box gives the inner text field the width left between the label and
                // the clear button.
                Box(Modifier.weight(1f)) { field() }
                // The clear button shows only for a non-empty app query, and its state description
                // carries that query.
                if (query.isNotEmpty()) {
                    SmallButton(
                        t.clearSearch, { study.search("") },
                        Modifier.semantics { stateDescription = "${t.search}: $query" },
                    )
                }
            }
        },
    )
}
