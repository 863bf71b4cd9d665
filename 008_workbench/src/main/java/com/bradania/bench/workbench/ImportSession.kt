/*
 * Keeps the live state of one data import and publishes it as a StateFlow, built from the source,
 * the user's choices and the latest reading. Each setter rewrites the choices with a
 * compare-and-set loop and then sends a conflated request. One coroutine drains those requests and
 * calls read(), which runs under a mutex and repeats until its result matches the current source
 * and choices. finish() waits for that read to settle, stores the data bytes, writes the recipe
 * and renders the figure, removing newly stored data if a later step fails. cancel() and a
 * successful finish() both end the session's scope.
 */
package com.bradania.bench.workbench

import com.bradania.bench.data.DataException
import com.bradania.bench.data.DataImport
import com.bradania.bench.data.StoredData
import com.bradania.bench.records.DataLayout
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.FigureKind
import com.bradania.bench.records.NUnit
import com.bradania.bench.records.RecipeWriter
import com.bradania.bench.records.RecordException
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.TextEncoding

import java.io.IOException
import java.nio.file.Files
import java.util.Locale

import kotlin.io.path.name

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * One data file being put through the reader, from its first reading
 * until its figure is created.
 */
class ImportSession(
    private val folder: ResearchFolder,
    source: ImportSource,
    private val locale: Locale,
    parent: CoroutineScope,
    private val writer: RecipeWriter,
    private val record: String?,
    title: String?,
    /** Render the figure once it is saved. */
    private val render: suspend (String) -> Unit,
) {
    /**
     * A SupervisorJob that is a child of the parent's job: cancelling the parent also ends this
     * session, but cancelling the session leaves the parent running.
     */
    private val job = SupervisorJob(parent.coroutineContext.job)
    private val scope = CoroutineScope(parent.coroutineContext + job)
    /**
     * Cached reader, swapped by reader() whenever the source object changes.
     */
    private var reader = ImportReader(source, locale)
    /**
     * Serialises read(), whether the request loop or finish() calls it.
     */
    private val working = Mutex()
    /**
     * Conflated, so any number of changes made while a read runs collapse into one pending
     * request.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)

    /**
     * Starts as working because init has already queued the first read.
     */
    private val _state = MutableStateFlow(
        state(source, ImportChoices(title = title), reading = null, cannotRead = null, working = true),
    )
    val state: StateFlow<ImportState> = _state.asStateFlow()

    init {
        // Queued before the loop starts, so the file is read once right away.
        requests.trySend(Unit)
        scope.launch { for (@Suppress("UNUSED_VARIABLE") request in requests) read() }
    }

    private fun state(
        source: ImportSource,
        choices: ImportChoices,
        reading: ImportReading?,
        cannotRead: Message?,
        working: Boolean,
    ): ImportState {
        // With no chosen name, a free name is derived from the source name. Everything from the
        // last dot on is dropped, so "assay.csv" would give "assay", and a name with no dot is
        // kept whole.
        val name = choices.figureName
            ?: writer.freeName(DataImport.nameFor(source.name).substringBeforeLast('.'))
        // The name is checked trimmed, and the invalid-name case wins over the taken-name case. A
        // name is taken when a folder of that name already exists under the folder root's
        // "figures" directory.
        val blocker = when {
            !RecipeWriter.isName(name.trim()) ->
                message("import.blocked.name_invalid", "name" to name)
            Files.exists(folder.root.resolve("figures").resolve(name.trim())) ->
                message("import.blocked.name_taken", "name" to name, "free" to writer.freeName(name))
            else -> null
        }
        return ImportState(source, choices, reading, cannotRead, working, name, blocker)
    }

    /**
     * Reads the state as it was, then publishes the result against the current state. It stops
     * only once neither the source nor the choices object was replaced during the read. If they
     * were replaced, the result is still shown with working set, and the loop reads again.
     */
    private suspend fun read() = working.withLock {
        while (true) {
            val before = _state.value
            val (reading, cannotRead) = try {
                reader(before.source).read(before.choices) to null
            } catch (problem: DataException) {
                // A failed read leaves the reading null and carries the message. The message key
                // is built from the exception's reason id.
                null to message("unreadable.${problem.reason.id}", "name" to before.source.name)
            }
            val current = _state.value
            val arrived = current.choices === before.choices && current.source === before.source
            val next = state(current.source, current.choices, reading ?: current.reading.takeIf { cannotRead == null }, cannotRead, working = !arrived)
            // compareAndSet compares with equals, so any change made in the meantime makes this
            // retry.
            if (_state.compareAndSet(current, next) && arrived) break
        }
    }

    private fun reader(source: ImportSource): ImportReader {
        // Reused only for the identical source object, so a replaced source always gets a fresh
        // reader.
        if (reader.source === source) return reader
        return ImportReader(source, locale).also { reader = it }
    }

    private fun change(change: (ImportChoices) -> ImportChoices) {
        while (true) {
            val before = _state.value
            val choices = change(before.choices)
            // An unchanged choice keeps the same state object, yet a read request is still sent
            // below.
            val next = if (choices == before.choices) before else state(before.source, choices, before.reading, before.unreadable, working = true)
            if (_state.compareAndSet(before, next)) break
        }
        requests.trySend(Unit)
    }

    // --- the reader's hints, one setter each

    fun setEncoding(encoding: TextEncoding?) = change { it.copy(encoding = encoding) }
    /**
     * Clears the shape, the column uses and the cell-bound decisions, because splitting the text
     * differently changes which columns and cells they would refer to.
     */
    fun setDelimiter(delimiter: Delimiter?) = change { it.copy(delimiter = delimiter, shape = null, uses = null, leftOut = emptyMap(), toCorrect = emptySet()) }
    fun setDecimal(decimal: DecimalMark?) = change { it.copy(decimal = decimal) }
    /**
     * A negative row is raised to 0, and null is kept as it is.
     */
    fun setHeaderRow(row: Int?) = change { it.copy(headerRow = row?.coerceAtLeast(0), shape = null, uses = null, leftOut = emptyMap(), toCorrect = emptySet()) }
    /**
     * Changing the sheet also forgets the header row.
     */
    fun setSheet(sheet: String?) = change { it.copy(headerRow = null, sheet = sheet, shape = null, uses = null, leftOut = emptyMap(), toCorrect = emptySet()) }
    fun setShape(shape: TableShape) {
        // Ignored until there is a reading.
        val reading = _state.value.reading ?: return
        // A suggestion matches on kind and layout alone.
        val offered = reading.opened.suggestions.firstOrNull { it.kind == shape.kind && it.layout == shape.layout }
        // A suggested shape brings its own column uses; otherwise the current uses
        // are translated onto the new shape and kept only if they fill every part.
        change { choices ->
            val uses = when {
                offered != null -> Uses.of(offered.columns, offered.layout)
                else -> translated(reading, shape).takeIf { ImportReader.missingParts(shape, it).isEmpty() }
            }
            choices.copy(shape = shape, uses = uses)
        }
    }

    /** Switch to the first offered shape of [kind] (and [layout], if given). */
    fun setKind(kind: FigureKind, layout: DataLayout? = null) {
        val reading = _state.value.reading ?: return
        // Takes the first match in the order of reading.shapes and does nothing when none fits.
        val shape = reading.shapes.map { it.shape }
            .firstOrNull { it.kind == kind && (layout == null || it.layout == layout) } ?: return
        setShape(shape)
    }

    /** The roles the file already held, moved onto the parts of [shape] as far as they fit. */
    private fun translated(reading: ImportReading, shape: TableShape): Map<String, ColumnUse> {
        // These are the roles the new shape can hold.
        val columns = Parts.of(shape.kind, shape.layout).all
        val used = mutableSetOf<ColumnRole>()
        // Columns are handled in the iteration order of the reading's uses, and a non-shared role
        // goes to the first column that claims it. For example, with columns Y and Response and a
        // shape with Response but not Y, the Y column takes Response. The Response column then
        // tries Y and Value and is dropped if neither fits.
        return reading.uses.mapNotNull { (name, use) ->
            val role = (listOf(use.role) + LIKE[use.role].orEmpty())
                .firstOrNull { it in columns && (it.isShared || it !in used) } ?: return@mapNotNull null
            used.add(role)
            // The series is kept only for replicate columns.
            name to ColumnUse(role, use.series.takeIf { role == ColumnRole.Replicate })
        }.toMap()
    }

    /** Say which column plays which part of the table. */
    fun setUse(column: String, use: ColumnUse) {
        // Ignored until a reading with a shape exists.
        val reading = _state.value.reading ?: return
        val shape = reading.shape ?: return
        // The role must be offered for that column, otherwise nothing changes.
        val offered = reading.columns.firstOrNull { it.name == column }
            ?.roles?.firstOrNull { it.value == use.role }?.isOffered == true
        if (!offered) return
        change { choices ->
            val uses = choices.uses ?: reading.uses
            val previous = uses[column] ?: ColumnUse.unused
            // The column that held the role takes over what this column had, if it may.
            val taken = if (use.role.isShared || use.role == ColumnRole.Unused) null
                else uses.entries.firstOrNull { (name, part) -> part.role == use.role && name != column }?.key
            // Example: column A is X and B is Y. Setting B to X gives A the role Y, unless
            // refusal() objects, in which case A becomes unused.
            val lent = taken
                ?.let { mapOf(it to if (reading.opened.refusal(it, previous.role, shape.kind) == null) previous else ColumnUse.unused) }
                .orEmpty()
            // Unused entries are dropped, but the map never ends up empty: if nothing is used, it
            // holds this column as unused.
            val result = (uses + lent + (column to use)).filterValues { it.role != ColumnRole.Unused }.ifEmpty { mapOf(column to ColumnUse.unused) }
            choices.copy(shape = shape, uses = result)
        }
    }

    /** Whether the doses are given as logarithms. */
    fun setDoseIsLog(isLog: Boolean) {
        val reading = _state.value.reading ?: return
        val shape = reading.shape ?: return
        change { choices ->
            val changed = shape.copy(doseIsLog = isLog)
            // Once the shape is pinned, the uses are pinned too, from the reading when none were
            // chosen yet.
            choices.copy(shape = changed, uses = choices.uses ?: _state.value.reading?.uses)
        }
    }

    /** Decide how one unclear value is handled; null undoes the decision. */
    fun decide(value: UnclearValue, handling: Handling?, reason: String = value.reason.orEmpty()) {
        change { choices ->
            if (handling != null && value.handlings.firstOrNull { it.value == handling }?.isOffered != true) return@change choices
            // Any earlier decision for this value is removed first, so only one decision holds.
            // Missing and event words are keyed by trimmed text and so apply to every equal value.
            // Left-out and corrected values are keyed by place.
            val without = undecided(choices, value)
            when (handling) {
                null -> without
                Handling.CountAsMissing -> without.copy(missing = without.missing + value.text.trim())
                Handling.LeaveOut -> without.copy(leftOut = without.leftOut + (value.place to LeftOutValue(textAt(value.place), reason)))
                Handling.CorrectTheFile -> without.copy(toCorrect = without.toCorrect + value.place)
                // Event is stored as true and Censored as false.
                Handling.Event, Handling.Censored ->
                    without.copy(events = without.events + (value.text.trim() to (handling == Handling.Event)))
            }
        }
    }

    /** Decide every value in the file that reads like [value] the same way. */
    fun decideAllAlike(value: UnclearValue, handling: Handling, reason: String = value.reason.orEmpty()) {
        val reading = _state.value.reading ?: return
        val raw = reading.raw ?: return
        // Matches on text and problem kind. Each value is viewed against the latest choices and
        // decided through its own change, so every match adds one state update.
        raw.problems.filter { it.text == value.text && it.kind == value.problem }
            .forEach { decide(raw.view(it, _state.value.choices), handling, reason) }
    }

    /** Say (or change) why a left-out value is being left out. */
    fun setReason(value: UnclearValue, reason: String) = change { choices ->
        if (choices.leftOut.containsKey(value.place))
            choices.copy(leftOut = choices.leftOut + (value.place to LeftOutValue(textAt(value.place), reason)))
        else choices
    }

    /** Leave whole rows out with a reason, or take them back in when [reason] is null. */
    fun leaveOutRows(rows: List<Int>, reason: String?) = change { choices ->
        val places = rows.map { CellPlace(it, null) }
        if (reason == null) choices.copy(leftOut = choices.leftOut - places.toSet())
        else choices.copy(leftOut = choices.leftOut + places.associateWith { LeftOutValue(textAt(it), reason) })
    }

    /**
     * Empty when nothing has been read yet.
     */
    private fun textAt(place: CellPlace): String =
        _state.value.reading?.opened?.textAt(place).orEmpty()

    private fun undecided(choices: ImportChoices, value: UnclearValue): ImportChoices {
        val text = value.text.trim()
        return choices.copy(
            missing = choices.missing.filterNot { it == text }.toSet(),
            leftOut = choices.leftOut - value.place,
            toCorrect = choices.toCorrect - value.place,
            events = choices.events - text,
        )
    }

    /** Say whether [word] marks an event (true) or a censored value (false). */
    fun setEvent(word: String, isEvent: Boolean?) = change { choices ->
        choices.copy(events = if (isEvent == null) choices.events - word else choices.events + (word to isEvent))
    }

    fun setNIs(unit: NUnit?) = change { it.copy(nIs = unit) }
    fun setTitle(title: String?) = change { it.copy(title = title) }
    fun setFigureName(name: String?) = change { it.copy(figureName = name) }

    /** Replace the source with newly pasted text under the same name. */
    fun pasteAgain(text: String) = replaceSource(ImportSource.pasted(text, _state.value.source.name))

    /** Fetch a file again from its own place — in case it changed meanwhile. */
    suspend fun readAgain(): Message? {
        val origin = _state.value.source
        // Pasted sources have no path to read from.
        val path = origin.path ?: return message("import.cannot.read_again")
        val bytes = try {
            withContext(scope.coroutineContext) { Files.readAllBytes(path) }
        } catch (e: IOException) {
            return message("import.cannot.read_file", "file" to path.name)
        }
        replaceSource(ImportSource.file(origin.name, bytes, path))
        return null
    }

    /**
     * The old reading stays visible until the new source has been read.
     */
    private fun replaceSource(source: ImportSource) {
        while (true) {
            val before = _state.value
            // Decisions survive, but corrections asked of the old file are dropped.
            val choices = before.choices.copy(toCorrect = emptySet())
            val next = state(source, choices, before.reading, cannotRead = null, working = true)
            if (_state.compareAndSet(before, next)) break
        }
        requests.trySend(Unit)
    }

    /** Store the data, write its recipe and render its figure. */
    suspend fun finish(): ImportResult = withContext(scope.coroutineContext + NonCancellable) {
        // read() waits on the mutex for any running read, then reads until the state settles.
        if (_state.value.isWorking) read()
        val current = _state.value
        val reading = current.reading
        // Nothing is written when there is no reading or the name is blocked.
        if (reading == null || current.blockers.isNotEmpty()) return@withContext ImportResult.Blocked(current.blockers)
        val import = DataImport(folder)
        var stored: StoredData? = null
        try {
            val name = DataImport.nameFor(current.source.name)
            // If the name is already taken, the data is stored once more under a free name. Any
            // other data failure goes to the outer handler.
            stored = try {
                import.add(name, reading.opened.bytes)
            } catch (exists: DataException) {
                if (exists.reason != DataException.Reason.AlreadyExists) throw exists
                import.add(import.freeName(name), reading.opened.bytes)
            }
            val figure = writer.create(
                current.figureName,
                reading.recipeValues(stored, record?.let { "../../$it" }),
            )
            // A render failure is ignored, because the figure is already saved.
            runCatching { render(figure.name) }
            // The block runs with NonCancellable in place of the scope's job, so cancelling the
            // scope here ends the request loop but not this return.
            scope.cancel()
            return@withContext ImportResult.Done(figure.name, stored)
        } catch (problem: DataException) {
            return@withContext failed(stored, message("import.failed.${problem.reason.id}", "name" to current.source.name))
        } catch (problem: RecordException) {
            return@withContext failed(stored, message("import.failed.${problem.reason.id}", "name" to current.figureName))
        } catch (e: IOException) {
            return@withContext failed(stored, message("import.failed.cannot_write", "name" to current.figureName))
        }
    }

    /**
     * stored is null when storing itself failed, and then there is nothing to undo.
     */
    private fun failed(stored: StoredData?, why: Message): ImportResult {
        // Nothing is saved by half: a newly stored copy of the data is removed again,
        // but only while it still holds exactly the bytes that were read.
        if (stored != null && stored.isNew) {
            val path = folder.root.resolve(stored.file)
            // Errors while checking or deleting are swallowed, so the failure message is still
            // returned.
            runCatching {
                if (DataReplacement.sha256(Files.readAllBytes(path)) == stored.sha256) Files.delete(path)
            }
        }
        return ImportResult.Failed(why)
    }

    /** Close without saving anything. */
    fun cancel() {
        // Ends the request loop and any read in progress. Nothing is written or removed.
        scope.cancel()
    }

    companion object {
        /** Roles to try, in order, when a column's own role is not among the new shape's parts. */
        private val LIKE = mapOf(
            ColumnRole.Value to listOf(ColumnRole.Y, ColumnRole.Response, ColumnRole.Time),
            ColumnRole.Y to listOf(ColumnRole.Response, ColumnRole.Value),
            ColumnRole.Response to listOf(ColumnRole.Y, ColumnRole.Value),
            ColumnRole.Group to listOf(ColumnRole.Condition),
            ColumnRole.Condition to listOf(ColumnRole.Group),
            ColumnRole.X to listOf(ColumnRole.Dose, ColumnRole.Time),
            ColumnRole.Dose to listOf(ColumnRole.X, ColumnRole.Time),
            ColumnRole.Time to listOf(ColumnRole.X, ColumnRole.Dose),
            ColumnRole.OneGroup to listOf(ColumnRole.OneCondition, ColumnRole.Replicate),
            ColumnRole.OneCondition to listOf(ColumnRole.OneGroup, ColumnRole.Replicate),
            ColumnRole.Replicate to listOf(ColumnRole.OneGroup, ColumnRole.OneCondition),
        )
    }
}
