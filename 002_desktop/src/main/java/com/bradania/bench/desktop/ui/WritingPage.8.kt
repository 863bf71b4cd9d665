package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bradania.bench.desktop.state.Citation
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.Ground
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.texts.Texts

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
private fun ColumnScope.earlierCardsFirst(t: Texts, next: String) {
    Say(t.earlierDecided, style = type.small, color = look.ink2)
    ProseView(next)
}

/**
 * Shows the earlier quote with its chip and, unless the desk is read-only, a link to add it.
 */
@Composable
private fun ColumnScope.earlierCardsSecond(t: Texts, citation: Citation, desk: RecordDesk) {
    Say(t.earlierQuote, style = type.small, color = look.ink2)
    // Callers must pass a citation with a quote, since a null quote throws here.
    SelectionContainer { Say(citation.quote!!) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Chips(listOf(citation))
        if (!desk.isReadOnly) Link(t.addToThis, onClick = remember(desk, citation) { { desk.add(citation) } })
    }
}
