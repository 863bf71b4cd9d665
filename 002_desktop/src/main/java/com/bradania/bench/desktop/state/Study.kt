package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchTelemetry
import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.figures.FontSource
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.FolderInfo
import com.bradania.bench.records.FolderWriter
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.Severity
import com.bradania.bench.workbench.ImportResult
import com.bradania.bench.workbench.ImportSession
import com.bradania.bench.workbench.Message
import com.bradania.bench.workbench.Workbench
import com.bradania.family.BenchAnswer
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * A study folder opened on the bench: it watches the folder, keeps the view
 * of what is in it and drives the one page that is open.
 */
class Study(
    val folder: ResearchFolder,
    val bench: Workbench,
    device: String,
    version: String,
    fonts: FontSource,
    private val unsaved: UnsavedStore,
    private val scope: CoroutineScope,
    /** Files are read and written here. */
    files: CoroutineDispatcher,
    /** Figures are drawn here. */
    private val drawing: CoroutineDispatcher,
    private val now: () -> OffsetDateTime,
    locale: Locale,
    /** Where telemetry goes; none by default. */
    val signals: Signals = Signals.None,
    /** Answers handed to the record desks; none by default. */
    private val answers: (String) -> BenchAnswer? = { null },
    /** Called after each successful read of the folder. */
    private val onRead: () -> Unit = {},
) {
    private val files = StudyFiles(folder, device, version, fonts, now, files)
    private val reader = FolderReader(folder, locale)

    /** The figures drawn for the shelf. */
    val shelf: FigureShelf = FigureShelf(this.files.engine, scope, drawing)

    /** Reads the pictures under the folder root. */
    val photos: PhotoReader = PhotoReader(folder.root, drawing)

    private val state = MutableStateFlow(
        StudyView(
            title = folder.root.fileName?.toString() ?: "",
            path = folder.root,
            language = "en",
        )
    )
    val view: StateFlow<StudyView> = state

    private val opened = MutableStateFlow<Page>(Page.Nothing)
    val page: StateFlow<Page> = opened

    /** The text of the search box. */
    private val asked = MutableStateFlow("")
    val query: StateFlow<String> = asked

    private var watching: Job? = null
    private var refreshing: Job? = null

    /** Wakes the watcher for a look at once. */
    internal val nudges = Channel<Unit>(Channel.CONFLATED)

    /** A message about the user's last action; cleared when a page is left. */
    private val problem = MutableStateFlow<Message?>(null)
    val notice: StateFlow<Message?> = problem

    suspend fun refresh() {
        val today = now().toLocalDate()
        val read = try {
            files.work { reader.read(today) }
        } catch (caught: Exception) {
            // A folder that went away is shown as missing.
            if (!caught.isOfTheDisk()) throw caught
            // Only the missing flag changes; the last records and figures stay on show.
            state.update { it.copy(isMissing = true) }
            return
        }
        state.value = StudyView(
            title = read.info.title?.takeIf { it.isNotBlank() } ?: folder.root.fileName?.toString() ?: "",
            path = folder.root,
            language = read.info.language,
            isNewer = read.info.isNewer,
            // The problems of a newer folder are not counted.
            isInfoBroken = !read.info.isNewer &&
                read.info.problems.any { it.severity == Severity.Error },
            isRead = true,
            records = read.records,
            figures = read.figures,
            dataFiles = read.dataFiles,
        )
        // An open record desk picks up what changed on disk.
        (opened.value as? Page.Record)?.desk?.lookAtDisk()
        onRead()
    }

    /** Refreshes shortly after our own write; another call restarts the wait. */
    internal fun refreshSoon() {
        // Only the last of several quick writes leads to a refresh.
        refreshing?.cancel()
        refreshing = scope.launch {
            delay(AFTER_WRITING)
            // Cleared before refresh starts, so a later refreshSoon starts a new wait instead of
            // cancelling a refresh already under way.
            refreshing = null
            refresh()
        }
    }

    /**
     * Watches the folder until [leave]. Each look reads the folder's pulse
     * and refreshes when the pulse, the day or the missing state changed.
     * Between looks it waits ten times what the last look took, kept between
     * [LOOK_EVERY] and [LOOK_AT_LEAST_EVERY], or until nudged.
     */
    fun watch() {
        // Only one watcher runs at a time; leave clears this so watch can start again.
        if (watching != null) return
        watching = scope.launch {
            var last: String? = null
            var day = now().toLocalDate()
            while (true) {
                val mark = TimeSource.Monotonic.markNow()
                // A folder that went away has no pulse.
                val pulse = try {
                    files.work { reader.pulse() }
                } catch (caught: Exception) {
                    if (!caught.isOfTheDisk()) throw caught
                    null
                }
                val took = mark.elapsedNow()
                val today = now().toLocalDate()
                // On the first look, last is null, so any pulse forces a refresh. A folder missing
                // from the start gives a null pulse equal to last, but isMissing is still false,
                // so refresh runs and marks it missing. The day is compared because the read
                // depends on today's date.
                if (pulse != last || today != day ||
                    state.value.isMissing != (pulse == null)
                ) refresh()
                last = pulse
                day = today
                // The wait is ten times what the look took, kept between 2 and 10 seconds. For
                // example, a 50 ms look waits 2 s, a 400 ms look waits 4 s and a 3 s look waits 10
                // s. A nudge ends the wait early.
                withTimeoutOrNull(
                    (took * 10).coerceIn(LOOK_EVERY, LOOK_AT_LEAST_EVERY),
                ) { nudges.receive() }
            }
        }
    }

    /** Asks the watcher to look at once. */
    fun lookNow() {
        // The result of trySend is dropped; a nudge already waiting covers this one.
        nudges.trySend(Unit)
    }

    // The search over records and figures. Each hit keeps what it was found by.

    fun search(text: String) {
        asked.value = text
    }

    fun found(view: StudyView, query: String): Found {
        val words = Search.words(query)
        // An empty query keeps every record and figure, each with a null hit.
        if (words.isEmpty()) {
            return Found(
                records = view.records.map { it to null },
                figures = view.figures.map { it to null },
            )
        }
        return Found(
            records = view.records.mapNotNull { item ->
                Search.find(item.texts, words)?.let { item to it }
            },
            figures = view.figures.mapNotNull { item ->
                Search.find(item.texts, words)?.let { item to it }
            },
        )
    }

    // The pages. One is open at a time.

    /** Leaves the open page; a figure about to be opened again as [next] stays open. */
    private suspend fun leavePage(next: String? = null) {
        when (val current = opened.value) {
            is Page.Record -> current.desk.leave()
            is Page.Figure -> if (current.work.name != next) current.work.close()
            is Page.Import -> current.session.cancel()
            else -> {}
        }
        // Every page change clears the notice, so a notice must be set after leavePage to be seen.
        problem.value = null
    }

    private fun desk() = RecordDesk(
        files, unsaved, scope, state.value.isNewer, ::refreshSoon, signals, answers,
    )

    /** The record desk on the open page, if there is one. */
    val openDesk: RecordDesk?
        get() = (opened.value as? Page.Record)?.desk

    /** Opens the record in [file], read from disk. A record not on the shelf
     *  is looked up by its file alone. */
    suspend fun openRecord(file: String) {
        val current = (opened.value as? Page.Record)?.desk
        // Opening the record already shown does nothing, so the desk keeps its edits.
        if (current != null && current.view.value.file == file) return
        leavePage()
        val fromItem = state.value.records.firstOrNull { it.file == file }
            ?.let { item -> files.work { find(item.file, item.id) } ?: item.record }
        val record = fromItem ?: files.work { find(file, null) } ?: return
        val desk = desk()
        desk.open(record)
        opened.value = Page.Record(desk)
        // Bound only once the desk is the open page.
        desk.bindNow()
    }

    /** Starts a new record, following [follows] if given. Not for a newer folder. */
    suspend fun newRecord(follows: RecordFile? = null) {
        // A newer folder gets no new records.
        if (state.value.isNewer) return
        leavePage()
        val desk = desk()
        desk.begin(follows)
        opened.value = Page.Record(desk)
    }

    /** Leaves [desk] and starts a record following the one it shows. */
    suspend fun goOn(desk: RecordDesk) {
        desk.leave()
        newRecord(desk.view.value.record)
    }

    /** Opens the figure [name] in [view]. If it is already open, only the view changes. */
    suspend fun openFigure(name: String, view: FigureView = FigureView.Figure) {
        val current = opened.value
        if (current is Page.Figure && current.work.name == name) {
            // The same FigureWork is kept, so only the view changes.
            opened.value = current.copy(view = view)
            return
        }
        leavePage(name)
        opened.value = Page.Figure(FigureWork(bench.open(name), this), view)
    }

    /** Opens the page for a new figure, for [record] if given. */
    suspend fun newFigure(record: String? = null) {
        if (state.value.isNewer) return
        leavePage()
        opened.value = Page.NewFigure(record)
    }

    /** Imports a pasted table as a new figure. */
    suspend fun paste(text: String, record: String? = null) {
        // A blank paste opens nothing and leaves the current page as it is.
        if (state.value.isNewer || text.isBlank()) return
        leavePage()
        opened.value = Page.Import(bench.paste(text, pastedName(), record), record)
    }

    // The date is written in ISO form, as in table-YYYY-MM-DD.csv.
    private fun pastedName(): String = "table-${now().toLocalDate()}.csv"

    /** Imports a file as a new figure. Returns whether the import page opened;
     *  a refusal is kept in [notice]. */
    suspend fun importFile(path: Path, record: String? = null): Boolean {
        if (state.value.isNewer) return false
        return when (val opening = bench.import(path, record)) {
            is Workbench.Opening.Opened -> {
                leavePage()
                opened.value = Page.Import(opening.session, record)
                true
            }
            is Workbench.Opening.Refused -> {
                // An open new-figure page is kept as it is.
                if (opened.value !is Page.NewFigure) {
                    leavePage()
                    opened.value = Page.NewFigure(record)
                }
                // Set after any leavePage above, so the refusal survives the page change.
                problem.value = opening.why
                false
            }
        }
    }

    /** Finishes an import. Returns what blocked it, or null when the figure
     *  was made and opened. */
    suspend fun finishImport(session: ImportSession): List<Message>? =
        when (val result = session.finish()) {
            is ImportResult.Blocked -> result.blockers
            is ImportResult.Failed -> listOf(result.why)
            is ImportResult.Done -> {
                // The finished session is dropped without leavePage, so it is not cancelled.
                // openFigure then has no page to leave.
                opened.value = Page.Nothing
                refresh()
                openFigure(result.figure)
                val source = session.state.value.source
                // Null when the figure page did not open.
                val kind = (opened.value as? Page.Figure)?.work?.editor?.state?.value?.kind
                signals.figureCreated(kind, BenchTelemetry.sourceOf(source.isPasted, source.name))
                null
            }
        }

    /** Cancels the import and goes back to the new-figure page. */
    suspend fun cancelImport() {
        val now = opened.value as? Page.Import ?: return
        now.session.cancel()
        opened.value = Page.NewFigure(now.record)
    }

    /** Creates a panels figure from [first] under a free name and opens it
     *  for export. Returns the refusal, if any. */
    suspend fun makePanels(first: String): Message? {
        // A name is free when no entry with that name exists under figures in the folder root.
        val name = Names.free(first + "-panels") {
            Files.exists(folder.root.resolve("figures").resolve(it))
        }
        when (val made = bench.createPanels(listOf(first), name = name)) {
            is Workbench.Created.Refused -> return made.why
            is Workbench.Created.Done -> {
                refresh()
                openFigure(made.figure, FigureView.Export)
            }
        }
        // Reached only when the panels figure was made; a refusal returns above.
        signals.figureCreated(FigureKind.Panels, "panels")
        return null
    }

    /** Resumes an unsaved new record, or else opens the first record. */
    suspend fun openFirst() {
        val begun = files.work { unsaved.find(root.toString(), "new") }
        // A newer folder never resumes an unsaved record. If the linked record is gone, the new
        // record starts without one to follow.
        if (begun != null && !state.value.isNewer) {
            val follows = begun.follows
                ?.let { linked -> state.value.records.firstOrNull { it.id == linked }?.record }
            newRecord(follows)
            return
        }
        // An empty folder opens nothing.
        state.value.records.firstOrNull()?.let { openRecord(it.file) }
    }

    /** Accepts the data of [figure] and draws it again. Returns why it was
     *  refused, or null. */
    suspend fun acceptData(figure: String): RecordException.Reason? = try {
        files.work {
            engine.acceptData(figure)
            engine.render(figure)
        }
        refresh()
        signals.dataAccepted()
        null
    } catch (refused: RecordException) {
        refused.reason
    } catch (caught: Exception) {
        // A folder that went away reads as read-only.
        if (!caught.isOfTheDisk()) throw caught
        RecordException.Reason.ReadOnly
    }

    /** Draws every figure on the drawing dispatcher, then refreshes. A failed
     *  drawing is ignored. */
    internal suspend fun drawAll() {
        withContext(drawing) {
            // Refresh runs even when drawing fails.
            runCatching { files.engine.renderAll() }
        }
        refresh()
    }

    suspend fun setLanguage(tag: String): Boolean = writeInfo { info ->
        FolderWriter(folder).setLanguage(info, tag)
    }

    /** Line breaks in [title] become spaces; a blank title is written as none. */
    suspend fun setTitle(title: String): Boolean = writeInfo { info ->
        val writer = FolderWriter(folder)
        // Each run of CR and LF becomes one space, so "a\r\nb" becomes "a b".
        val cleaned = title.replace(Regex("[\\r\\n]+"), " ")
        writer.setTitle(info, if (cleaned.isBlank()) null else cleaned)
    }

    /** Writes the folder info, then refreshes. False when the folder refused
     *  the write or went away. */
    private suspend fun writeInfo(write: (FolderInfo) -> Unit): Boolean {
        val done = files.work {
            try {
                write(this.folder.info)
                true
            } catch (caught: Exception) {
                // A refused write and a folder that went away both give false. Any other failure
                // is rethrown, and then the refresh below does not run.
                if (caught !is RecordException && !caught.isOfTheDisk()) throw caught
                false
            }
        }
        // Refreshes after a failed write as well, so the view matches the disk.
        refresh()
        return done
    }

    /** Stops watching, leaves the open page and closes the bench. */
    suspend fun leave() {
        // The watcher and any delayed refresh are cancelled before the page is left and the bench
        // is closed.
        watching?.cancel()
        watching = null
        refreshing?.cancel()
        leavePage()
        bench.close()
    }

    companion object {
        /** The shortest wait between looks. */
        private val LOOK_EVERY = 2.seconds

        /** The longest wait between looks. */
        private val LOOK_AT_LEAST_EVERY = 10.seconds

        /** The wait before refreshing after our own write. */
        private val AFTER_WRITING = 150.milliseconds
    }
}
