/*
 * Renders the citation cards of the writing page. GroundCard shows one citation according to its
 * ground: an unverified ground becomes a short note that gives the reason, and any other ground
 * becomes a card with a button that opens the source. EarlierCards reads an earlier record and
 * shows its next-steps text when that text is not blank. It then shows its quoted question-section
 * citations, skipping any whose paragraph already appears in the current question text. Both
 * functions take titles and ages from the same citationTitle and citationAge helpers, and both
 * open sources through desk.openCitation.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.Citation
import com.bradania.bench.desktop.state.Citations
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.Ground
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.RecordText
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.SectionKey

/**
 * Maps the ground's reason code to localized text, and any unknown code falls back to groundOther.
 */
@Composable
private fun GroundCard(desk: RecordDesk, field: Field, c: Citation) {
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
        Ask(null, null) { Say(reason, style = type.small, color = look.ink2) }
        // Returning here means an unverified citation never gets a card or an open-source button.
        return
    }
    Card(Modifier.fillMaxWidth(), pad = 16.dp, gap = 8.dp) {
        // Grounds that are neither Verified nor Unverified produce a card holding only the
        // open-source button.
        when (ground) {
            is Ground.Verified -> {
                val src = citationTitle(desk, c)
                // For example, this reads as "label · title · age", using the field label and then
                // the source's title and age.
                Meta(
                    listOf(field.label(), src, citationAge(desk, c)).joinToString(" · ")
                )
                Say(ground.quote, style = type.small, color = look.ink)
            }

            else -> {}
        }
        Button(
            label = t.openSource,
            variant = BtnVariant.Ghost,
            size = BtnSize.Compact,
            onClick = { desk.openCitation(c) }
        )
    }
}

/**
 * Cards from the earlier record: its next-steps text, and the quoted citations
 * of its question section that the current question text does not already contain.
 */
@Composable
private fun EarlierCards(desk: RecordDesk, v: DeskView, earlier: RecordFile) {
    val t = words
    val next = RecordText.shown(earlier, Field.Next)
    if (next.isNotBlank()) {
        Card(Modifier.fillMaxWidth(), pad = 16.dp, gap = 6.dp) {
            Eyebrow(t.earlierNext.uppercase())
            Meta(t.earlierNextHint)
            Say(next, style = type.small, color = look.ink)
        }
    }
    // Only citations that carry a quote become cards.
    val priorCitations =
        remember(earlier) {
            val sec = earlier.section(SectionKey.Question)
            Citations.of(sec?.text ?: "").filter { it.quote != null }
        }
    priorCitations.forEach { cit ->
        if (v.text(Field.Question).contains(cit.paragraph)) return@forEach
        Card(Modifier.fillMaxWidth(), pad = 16.dp, gap = 8.dp) {
            Meta(
                S.t(
                    t.earlierWords,
                    mapOf(
                        "title" to citationTitle(desk, cit),
                        "age" to citationAge(desk, cit)
                    )
                )
            )
            Say(cit.quote.orEmpty(), style = type.small, color = look.ink)
            Button(
                label = t.openSource,
                variant = BtnVariant.Ghost,
                size = BtnSize.Compact,
                onClick = { desk.openCitation(cit) }
            )
        }
    }
}
