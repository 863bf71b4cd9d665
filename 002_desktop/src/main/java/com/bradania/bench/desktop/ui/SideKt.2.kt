package com.bradania.bench.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Study

/** The search field at the top of the side panel. Every edit is kept locally and handed
 *  straight to [Study.search]; the clear button searches for the empty text. */
@Composable private fun SearchBox(app: BenchApp, study: Study, query: String, modifier: Modifier) {
    val c = LocalColors.current
    val t = LocalTexts.current
    // Remembered without a key, so the caret and selection survive recomposition; query only seeds
    // the first value.
    var value by remember { mutableStateOf(TextFieldValue(query)) }
    val interaction = remember { MutableInteractionSource() }
    // Fed by the same source the field reports to, so the accent border follows keyboard focus.
    val focused by interaction.collectIsFocusedAsState()
    BasicTextField(
        value = value,
        onValueChange = {
            value = it
            study.search(it.text)
        },
        modifier = modifier.semantics { contentDescription = t.sideSearch },
        singleLine = true,
        textStyle = type.small.copy(color = c.ink),
        interactionSource = interaction,
    ) { field ->
        Row(
            modifier = Modifier
                .background(c.surface, controlShape)
                .border(2.dp, if (focused) c.accent else Color.Transparent, controlShape)
                .heightIn(min = 36.dp)
                .padding(start = 10.dp, end = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sign(BenchIcons.search, c.ink2)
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
                SignButton(BenchIcons.close, t.sideSearchClear, size = 28.dp, color = c.ink2) { study.search("") }
            }
        }
    }
}
