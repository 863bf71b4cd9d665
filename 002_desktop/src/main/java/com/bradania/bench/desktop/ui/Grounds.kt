package com.bradania.bench.desktop.ui

import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.LocalTextContextMenu
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.bench.desktop.account.Sheet
import com.bradania.bench.desktop.services.BenchAnswerOf
import com.bradania.bench.desktop.state.BenchApp
import com.bradania.bench.desktop.state.DeskView
import com.bradania.bench.desktop.state.Field
import com.bradania.bench.desktop.state.Ground
import com.bradania.bench.desktop.state.GroundNotice
import com.bradania.bench.desktop.state.Grounds
import com.bradania.bench.desktop.state.Paste
import com.bradania.bench.desktop.state.ReaderShare
import com.bradania.bench.desktop.state.RecordDesk
import com.bradania.bench.desktop.state.RecordText
import com.bradania.bench.desktop.texts.Texts
import com.bradania.family.BenchAnswer
import com.bradania.family.ReaderEdition

/** Wraps the text context menu so that its paste first asks [onPaste]; the original paste
 *  runs only when [onPaste] returns false. Without [onPaste] the content is shown as is. */
@Composable
fun PasteGuard(onPaste: (() -> Boolean)?, content: @Composable () -> Unit) {
    if (onPaste == null) {
        content()
        return
    }
    val outer = LocalTextContextMenu.current
    // The menu below is remembered only on the outer menu, so this keeps it calling the latest
    // onPaste without being rebuilt on every recomposition.
    val current by rememberUpdatedState(onPaste)
    // The outer menu is wrapped, not replaced, so its look stays and only paste changes. The
    // wrapper is rebuilt only when the outer menu changes.
    val menu = remember(outer) {
        object : TextContextMenu {
            @Composable
            override fun Area(
                textManager: TextContextMenu.TextManager,
                state: ContextMenuState,
                content: @Composable () -> Unit,
            ) {
                val guarded = remember(textManager) {
                    // Everything but paste is delegated unchanged to the menu's own manager.
                    object : TextContextMenu.TextManager by textManager {
                        /**
                         * A getter, so paste is read on each use and follows the manager's current
                         * paste. A null paste stays null.
                         */
                        override val paste get() = guardedPaste(textManager.paste, current)
                    }
                }
                outer.Area(guarded, state, content)
            }
        }
    }
    CompositionLocalProvider(LocalTextContextMenu provides menu, content)
}

/** The menu's own paste action, run only when [onPaste] doesn't consume the paste. */
fun guardedPaste(own: TextContextMenu.Action?, onPaste: () -> Boolean): TextContextMenu.Action? =
    own?.let { TextContextMenu.Action(it.enabled) { if (!onPaste()) it.execute() } }

/**
 * A record field with its grounds: pasting a link into the field grounds it, the cards
 * under the field show what it rests on, and an optional button pastes from the clipboard.
 */
@Composable
fun GroundedField(
    app: BenchApp,
    desk: RecordDesk,
    v: DeskView,
    field: Field,
    style: TextStyle? = type.body,
    hint: String? = null,
    minLines: Int = 1,
    focus: FocusRequester? = null,
    phrased: Boolean = false,
    button: Boolean = false,
    enabled: Boolean = true,
) {
    val t = words
    // Keyed on desk and field, so a message from one field never shows under another.
    val said = remember(desk, field) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RecordField(
            desk, v, field,
            style = style ?: type.body, hint = hint, minLines = minLines, focus = focus,
            phrased = phrased, enabled = enabled,
            onPaste = if (desk.isReadOnly) null else { { groundedFieldPaste(app, t, said, desk, field, via = "paste") } },
        )
        GroundCards(app, desk, v, field)
        if (button && !desk.isReadOnly) {
            Link(t.groundPaste, onClick = { groundedFieldPaste(app, t, said, desk, field, via = "button"); Unit })
        }
        said.value?.let { Say(it, style = type.small, color = look.ink2) }
    }
}

/** The grounds of this field — one card per block, in order. */
@Composable
fun GroundCards(app: BenchApp, desk: RecordDesk, v: DeskView, field: Field) {
    // Without a record there are no cards.
    val record = v.record ?: return
    // Grounds are recomputed only when the record or the field changes.
    val blocks = remember(record, field) { RecordText.grounds(record, field) }
    if (blocks.isEmpty()) return
    val answers by app.share.answers.collectAsState()
    val isPro = rememberPro(app)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (block in blocks) {
            GroundCard(
                app, block,
                answers[block.passageId],
                isPro,
                onRemove = if (desk.isReadOnly) null else { { app.act { desk.removeGround(field, block) } } },
            )
        }
    }
}

/** Pro from the account when one is provided, otherwise from the app; repaints when
 *  the account's view changes. */
@Composable
fun rememberPro(app: BenchApp): Boolean {
    // Without an account, the value is read from the app at composition time and is not observed.
    val account = LocalAccount.current ?: return app.isPro
    return account.view.collectAsState().value.isPro
}

/** One card per source: the quote, the source line, the answer's title, then the pro
 *  part under pro or a way to pro when the passage was found, and a remove link when
 *  the desk can be edited. */
@Composable
fun GroundCard(app: BenchApp, block: Grounds.Block, answer: BenchAnswerOf?, isPro: Boolean,
               onRemove: (() -> Unit)?) {
    val t = words
    val c = look
    val said = answer?.answer
    val account = LocalAccount.current
    Card(Modifier.fillMaxWidth(), padding = 16.dp, gap = 8.dp) {
        if (block.quoteText.isNotBlank()) {
            SelectionContainer {
                Say(block.quoteText, style = type.reading)
            }
        }
        Say(sourceLine(t, block, said), style = type.small, color = c.ink2)
        said?.title?.takeUnless { it.isBlank() }?.let {
            Say(it, style = type.small, color = c.ink2, maxLines = 2)
        }
        if (isPro) ProPart(block, said)
        else if (said?.status == BenchAnswer.Status.FOUND) {
            Link(t.groundProHint, onClick = remember(app, account) {
                {
                    // The signal is sent even when there is no account to open the purchase sheet.
                    app.services.signals.proShown("grounds")
                    account?.open(Sheet.PURCHASE)
                }
            })
        }
        if (onRemove != null) {
            Link(t.groundRemove, onClick = onRemove)
        }
    }
}

/** The source line: the cite (the link's, else the answer's), the page and the reader,
 *  joined into one line. */
fun sourceLine(t: Texts, block: Grounds.Block, answer: BenchAnswer?): String =
    listOfNotNull(
        block.link.cite?.takeUnless { it.isBlank() } ?: answer?.cite?.takeUnless { it.isBlank() },
        t.groundPage(block.link.page.coerceAtLeast(1).toString()),
        readerName(t, block.link.edition),
    ).joinToString(t.groundJoin)

fun readerName(t: Texts, edition: ReaderEdition): String = when (edition) {
    ReaderEdition.READ -> t.familyReadName
    ReaderEdition.ZOTERO -> "Folio for Zotero"
    ReaderEdition.MENDELEY -> "Folio for Mendeley"
}

/** The pro part under the source: the found paragraph, folded; else why the source
 *  couldn't be verified; else a note that it hasn't been looked up yet. */
@Composable
private fun ProPart(block: Grounds.Block, answer: BenchAnswer?) {
    val t = words
    val c = look
    // The paragraph shows only for a FOUND answer with non-blank text. Otherwise the card falls
    // through to the reason or the not-looked note.
    val paragraph = answer?.paragraph?.takeIf { answer.status == BenchAnswer.Status.FOUND && it.isNotBlank() }
    val reason = (block.ground as? Ground.Unverified)?.reason
        ?: when (answer?.status) {
            BenchAnswer.Status.NO_PASSAGE -> "no_passage"
            BenchAnswer.Status.NO_TEXT -> "no_text"
            BenchAnswer.Status.NOT_IN_LIBRARY -> "not_found"
            else -> null
        }?.takeIf { block.ground != Ground.Found }
    when {
        paragraph != null -> Column(
            Modifier.fillMaxWidth().background(c.ground, ControlShape).padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            answer?.section?.takeIf { it.isNotBlank() }?.let {
                Say(it, style = type.tinyStrong, color = c.ink2, maxLines = 1)
            }
            FoldedText(paragraph, key = block.passageId)
        }
        reason != null -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Unverified()
            Say(
                when (reason) {
                    "no_passage" -> t.groundNoPassage
                    "not_found" -> t.groundNotFound
                    "no_text" -> t.groundNoText
                    else -> t.groundOther
                },
                style = type.small,
            )
        }
        // This shows only when there is no paragraph and no reason. Any other ground then shows
        // nothing.
        block.ground == Ground.NotLooked -> Say(t.groundNotLooked, style = type.small, color = c.ink2)
    }
}

/** Text folded to three lines, with a more/less link once it overflows; the fold is
 *  kept per key. */
@Composable
private fun FoldedText(text: String, key: String) {
    val t = words
    // The fold is kept per key, but the overflow flag also resets when the text changes.
    val open = remember(key) { mutableStateOf(false) }
    var overflowing by remember(key, text) { mutableStateOf(false) }
    SelectionContainer {
        BasicText(
            text,
            style = type.small.copy(color = look.ink),
            onTextLayout = { if (!open.value) overflowing = it.hasVisualOverflow },
            overflow = TextOverflow.Ellipsis,
            maxLines = if (open.value) Int.MAX_VALUE else 3,
        )
    }
    // The link shows while open, to fold back, or when the three folded lines cut the text.
    if (!open.value && !overflowing) return
    Link(if (open.value) t.groundLess else t.groundMore, onClick = { open.value = !open.value })
}

/** The inbox: the last three notices, each with its actions. */
@Composable
fun GroundNotices(app: BenchApp, modifier: Modifier = Modifier) {
    val notices by app.share.notices.collectAsState()
    if (notices.isEmpty()) return
    val t = words
    Column(modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the last three notices show, in list order. Older ones stay in the list unseen.
        for (notice in notices.takeLast(3)) {
            when (notice) {
                is GroundNotice.Added -> Ask(
                    null,
                    t.inboxAdded(
                        readerName(t, notice.edition),
                        notice.count.toString(),
                        notice.title,
                    ) + (if (notice.moved) " ${t.inboxMoved}" else ""),
                ) {
                    AskButton(t.inboxUndo, onClick = remember(app, notice) { { app.act { app.share.undo(notice) } } })
                    AskButton(t.close, onClick = remember(app, notice) { { app.share.close(notice) } })
                }
                is GroundNotice.Lost -> LostLine(app, notice)
            }
        }
    }
}

/** A notice whose destination was lost: the user picks one from a menu of
 *  destinations, or closes it. */
@Composable
private fun LostLine(app: BenchApp, notice: GroundNotice.Lost) {
    val t = words
    // Menu state is kept per notice id, so each lost notice has its own menu.
    val open = remember(notice.id) { mutableStateOf(false) }
    val lines = remember(notice.id) { mutableStateOf<List<ReaderShare.Destination>>(emptyList()) }
    Ask(null, t.inboxLost(readerName(t, notice.edition))) {
        Menu(
            open.value, onDismiss = remember(open) { { open.value = false } },
            lines = lines.value.map { d ->
                MenuLine(d.title, detail = d.study, onClick = remember(app, notice, d) { { app.act { app.share.place(notice, d) } } })
            },
        ) {
            // Destinations are loaded only when the button is clicked, and the menu opens after
            // they are set.
            AskButton(t.inboxPick, onClick = remember(app, lines, open) {
                {
                    app.act {
                        lines.value = app.share.destinations()
                        open.value = true
                    }
                }
            })
        }
        AskButton(t.close, onClick = remember(app, notice) { { app.share.close(notice) } })
    }
}

/** The setting that shows records to readers; shown only when a known reader is
 *  installed. */
@Composable
fun ReaderRow(app: BenchApp) {
    val family = app.services.family ?: return
    val here by family.installed.collectAsState()
    // The row is hidden unless at least one installed entry maps to a known edition.
    if (here.none { ReaderEdition.of(it) != null }) return
    val t = words
    val settings by app.store.settings.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Tick(t.settingsShowRecords, settings.showRecordsToReaders, onChange = remember(app) { { on -> app.share.show(on) } })
        Say(t.settingsShowRecordsNote, modifier = Modifier.padding(start = 28.dp), style = type.small, color = look.ink2)
    }
}

/** Whether the question, the prediction or the criteria of this record has grounds. */
fun hasLinkGrounds(v: DeskView): Boolean {
    val record = v.record ?: return false
    // Only these three fields are checked. Grounds on any other field don't count.
    return listOf(Field.Question, Field.Prediction, Field.Criteria).any { RecordText.grounds(record, it).isNotEmpty() }
}

/**
 * Reads links from the clipboard into the field's grounds, for a paste or the button.
 * Returns whether a link was found, so that a paste with links is consumed; only the
 * button reports a clipboard without a link.
 */
private fun groundedFieldPaste(app: BenchApp, t: Texts, said: MutableState<String?>, desk: RecordDesk, field: Field, via: String): Boolean {
    // An empty result returns false, so a guarded paste falls back to inserting the clipboard as
    // text.
    val blocks = Paste.read(app.platform.clipboardText(), app.platform.clipboardHtml())
    if (blocks.isEmpty()) {
        // Only the button reports a missing link. A plain paste clears the message instead.
        said.value = if (via == "button") t.groundNoLink else null
        return false
    }
    // An earlier message is cleared before the paste, so it never lingers.
    said.value = null
    app.act {
        val adding = desk.paste(field, blocks, via)
        // The moved note is set only when the paste reports a moved target. A null result leaves
        // the message cleared.
        if (adding?.target?.moved == true) said.value = t.groundMoved
    }
    // True means links were read and the paste was consumed, whatever desk.paste then does with
    // them.
    return true
}
