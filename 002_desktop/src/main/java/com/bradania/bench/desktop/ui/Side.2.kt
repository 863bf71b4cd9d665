package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.Hit

/** Side width. */
val SIDE_WIDTH = 320.dp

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
            SignButton(BenchIcons.plus, add, onClick = onAdd)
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
