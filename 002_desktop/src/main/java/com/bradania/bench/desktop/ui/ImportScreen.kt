/*
 * Shows one import session and sends every user decision back to it. The screen collects the
 * session's state flow, so any change the session makes recomposes both cards. ReadingPart sets
 * how the file is read and names the figure, and DecisionsPart picks the shape, column roles and
 * handling of unclear values once a reading exists. Finish lists what blocks the import and offers
 * the ways out through app.act. A remembered list of failure messages is keyed on the session and
 * handed to the finish action, so messages from one session are not carried into another.
 */
package com.bradania.bench.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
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
import com.bradania.bench.desktop.state.FieldView
import com.bradania.bench.desktop.state.Page
import com.bradania.bench.desktop.state.Study
import com.bradania.bench.desktop.state.StudyView
import com.bradania.bench.desktop.texts.Texts
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.TextEncoding
import com.bradania.bench.workbench.ColumnUse
import com.bradania.bench.workbench.ImportReading
import com.bradania.bench.workbench.ImportSession
import com.bradania.bench.workbench.ImportState
import com.bradania.bench.workbench.Message

/**
 * The import of a table: how the file is read (encoding, delimiter, decimal mark, header row,
 * sheet), the shapes it could take, what each column is, the values that are unclear, and the
 * ways to finish, cancel, read the file again or take another file.
 */
@Composable
fun ImportScreen(app: BenchApp, study: Study, folder: StudyView, page: Page.Import, width: Dp) {
    val t = words
    val session = page.session
    // Delegated, so each read of s gets the latest state emitted by the session.
    val s by session.state.collectAsState()
    // What blocked the last try to finish; kept per session.
    val failed = remember(session) { mutableStateOf<List<Message>>(emptyList()) }
    Column(
        Modifier.padding(start = 32.dp, top = 20.dp, end = 32.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The title names the source file being imported.
        Heading(t.ui("import.title", "name" to s.source.name), style = type.title, color = look.ink)
        // An unreadable file shows a warning with no title, but both cards below still render,
        // since each one copes with a missing reading.
        s.unreadable?.let { Ask(null, plain(t.say(it)), warn = true) }
        // The reading is null until the file has been read; the cards read it from here rather
        // than from s.
        val reading = s.reading
        // From 860dp the reading and the decisions sit side by side.
        if (width >= 860.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                // With weights 1 and 1.4, the decisions card gets 1.4/2.4 of the shared width; for
                // example, 1200dp of room splits into 500dp and 700dp.
                Card(Modifier.weight(1f)) { ReadingPart(session, s, reading, t) }
                Card(Modifier.weight(1.4f)) { DecisionsPart(session, s, reading, t) }
            }
        } else {
            Card(Modifier.fillMaxWidth()) { ReadingPart(session, s, reading, t) }
            Card(Modifier.fillMaxWidth()) { DecisionsPart(session, s, reading, t) }
        }
        // The failed state itself is passed, not its value, so the finish action can store why it
        // failed and the next composition shows it.
        Finish(app, study, page, session, s, failed, t)
    }
}

/** How the file is read: each choice shows what was chosen, or else what was guessed. */
@Composable
private fun ColumnScope.ReadingPart(session: ImportSession, s: ImportState, reading: ImportReading?, t: Texts) {
    Part(t.ui("import.reading"), isFirst = true) {
        // A choice the user made wins over the guess from the reading; with neither, the pick
        // shows "—".
        val encoding = s.choices.encoding ?: reading?.encoding?.value
        ReadingPick(
            t.ui("import.encoding"),
            encoding?.let { t.word("encoding.${it.id}") } ?: "—",
            TextEncoding.entries.map { PickLine(it, t.word("encoding.${it.id}")) },
        ) { session.setEncoding(it) }
        // A workbook has no delimiter to choose.
        if (reading == null || reading.delimiter != null) {
            // Hidden only once a reading exists and has no delimiter guess; before any reading the
            // pick still shows.
            val delimiter = s.choices.delimiter ?: reading?.delimiter?.value
            ReadingPick(
                t.ui("import.delimiter"),
                delimiter?.let { t.word("delimiter.${it.id}") } ?: "—",
                Delimiter.entries.map { PickLine(it, t.word("delimiter.${it.id}")) },
            ) { session.setDelimiter(it) }
        }
        // Decimal mark follows the same rule: the user's choice first, else the reading's guess.
        val decimal = s.choices.decimal ?: reading?.decimal?.value
        ReadingPick(
            t.ui("import.decimal"),
            decimal?.let { t.word("decimal.${it.id}") } ?: "—",
            DecimalMark.entries.map { PickLine(it, t.word("decimal.${it.id}")) },
        ) { session.setDecimal(it) }
        // Header row and sheet need a reading, so they are left out until there is one.
        if (reading != null) {
            // The header offered runs from 0 to at most row 10, stretched to reach the current
            // header. For example, 25 rows with header 14 gives 0..14, 15 lines, while 3 rows with
            // header 0 gives 0..3.
            val header = s.choices.headerRow ?: reading.headerRow.value
            // The header is looked for among the first rows only; rows count from 1, and 0 is no header.
            val rows = (0..minOf(reading.rowCount, 10).coerceAtLeast(header)).toList()
            // Turns a row number into its label, using the no-header text for 0 and the numbered
            // row text for anything else.
            val row = { n: Int -> if (n == 0) t.ui("import.noHeader") else t.ui("import.row", "n" to n) }
            ReadingPick(t.ui("import.header"), row(header), rows.map { PickLine(it, row(it)) }) { session.setHeaderRow(it) }
            reading.sheet?.let { sheet ->
                val sheets = listOf(sheet.value) + sheet.others
                // The list puts the guessed sheet first, then the others, and distinct drops a
                // repeat of its name. The shown value is the user's sheet, else the guess.
                ReadingPick(t.ui("import.sheet"), s.choices.sheet ?: sheet.value, sheets.distinct().map { PickLine(it, it) }) { session.setSheet(it) }
            }
        }
    }
    Part(t.ui("import.figureName")) {
        // The text box's second callback argument is ignored; every edit sends the whole text to
        // the session.
        TextBox(
            FieldView(s.figureName), t.ui("import.figureName"), { text, _ -> session.setFigureName(text) },
            Modifier.fillMaxWidth(), singleLine = true,
        )
        // A problem with the name shows under the box, if the state has one.
        s.nameProblem?.let { Said(it, style = type.small, color = look.ink2) }
    }
    // Notes from the reading come after the name part, outside any Part.
    reading?.notes?.forEach { Said(it, style = type.small, color = look.ink2) }
}

/** One choice of how the file is read: its name above the pick list. */
@Composable
private fun <T> ReadingPick(name: String, chosen: String, lines: List<PickLine<T>>, onPick: (T) -> Unit) {
    // The same name labels the block and is handed to Pick, which fills the width.
    Labeled(name, labelStyle = type.smallStrong) { Pick(name, chosen, lines, Modifier.fillMaxWidth(), onPick = onPick) }
}

/** The decisions: the shape, the use of each column, and the unclear values. */
@Composable
private fun ColumnScope.DecisionsPart(session: ImportSession, s: ImportState, reading: ImportReading?, t: Texts) {
    // Without a reading there is nothing to decide: one line says whether the session is still
    // working or nothing was read, and the function returns before any part is drawn.
    if (reading == null) {
        Say(t.ui(if (s.isWorking) "import.working" else "import.nothingRead"), style = type.small, color = look.ink2)
        return
    }
    // Suggested shapes come first.
    val offers = remember(reading) { reading.shapes.sortedWith(DecisionOrder()) }
    Part(t.ui("import.shape"), isFirst = true) {
        // The offers are sorted with DecisionOrder and remembered per reading, so the sort reruns
        // only when the reading changes. The chosen button is the offer whose shape equals the
        // reading's shape, or none if no offer matches.
        Choices(
            offers,
            offers.firstOrNull { it.shape == reading.shape },
            label = { t.word("kind.${it.shape.kind.id}") + " · " + t.word("layout.${it.shape.layout.id}") },
            title = t.ui("import.shape"),
            minWidth = 120.dp,
        ) { session.setShape(it.shape) }
    }
    // The columns part is left out when the reading has no columns.
    if (reading.columns.isNotEmpty()) {
        Part(t.ui("import.columns")) {
            for (column in reading.columns) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An unnamed column shows a placeholder label; the name wraps to at most two
                    // lines and takes the room left by the pick.
                    Say(if (column.isUnnamed) t.ui("import.unnamed") else column.name, Modifier.weight(1f), maxLines = 2)
                    // Each role line carries its refusal text, if any. Picking wraps the role in a
                    // ColumnUse and sends it under the column's name.
                    Pick(
                        column.name,
                        t.word("role.${column.use.role.id}"),
                        column.roles.map { PickLine(it.value, t.word("role.${it.value.id}"), refusal = it.refusal?.let { r -> plain(t.say(r)) }) },
                        Modifier.widthIn(min = 160.dp),
                        height = 34.dp,
                    ) { session.setUse(column.name, ColumnUse(it)) }
                }
            }
        }
    }
    val unclear = s.unclear
    if (unclear.isNotEmpty()) {
        // The heading counts every unclear value, while only the first 12 get rows; with 30
        // unclear values, the heading says 30 and 12 rows show.
        Part(t.ui("import.unclear", "n" to unclear.size)) {
            // The first ones are decided here; deciding them brings the next ones up.
            for (value in unclear.take(12)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each line gives the value's row, its column and its raw text.
                    Say(t.ui("import.unclearLine", "row" to value.place.row, "column" to value.column, "text" to value.text), Modifier.weight(1f), style = type.small)
                    // The pick shows "—" until a handling is chosen; each handling line carries
                    // its refusal text, if any.
                    Pick(
                        t.ui("import.handling"),
                        value.chosen?.let { t.word("handling.${it.id}") } ?: "—",
                        value.handlings.map { PickLine(it.value, t.word("handling.${it.value.id}"), refusal = it.refusal?.let { r -> plain(t.say(r)) }) },
                        Modifier.widthIn(min = 160.dp),
                        height = 34.dp,
                    ) { session.decide(value, it) }
                }
            }
        }
    }
}

/** What still stops the import, and the ways out: finish, cancel, read again, another file. */
@Composable
private fun Finish(
    app: BenchApp,
    study: Study,
    page: Page.Import,
    session: ImportSession,
    s: ImportState,
    failed: MutableState<List<Message>>,
    t: Texts,
) {
    (s.blockers + failed.value).distinct().forEach { Ask(null, plain(t.say(it)), quiet = true) }
    // The messages above merge the state's blockers with the last failure, and a message found in
    // both shows once.
    Wrap(gap = 12) {
        // Finish is enabled only while the state says the import can finish, and it gets the
        // failed state to record what stopped it.
        MainButton(t.ui("import.finish"), enabled = s.canFinish) { app.act { finishImportIntoState(study, session, failed) } }
        QuietButton(t.ui("import.readAgain")) { app.act { readAgainSession(session) } }
        // Picking another file goes through chooseAndImport with this page and the current texts.
        QuietButton(t.ui("import.another")) { app.act { chooseAndImport(app, t, study, page) } }
        QuietButton(t.ui("import.cancel")) { app.act { cancelImportFromScreen(study) } }
    }
}
