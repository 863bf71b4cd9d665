package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradania.bench.desktop.state.Citation
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.texts.Texts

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
            AskButton(label = t.removeCitation, onClick = { desk.remove(field, citation) })
        }
    }
}

@Composable
private fun GroundCardNote(text: String) {
    Say(text)
}
