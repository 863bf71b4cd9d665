package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchAnswerOf
import com.bradania.bench.desktop.services.BenchFamilyFiles
import com.bradania.bench.desktop.services.Signals
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.ResearchFolder
import com.bradania.bench.records.SectionKey
import com.bradania.family.BenchAnswer
import com.bradania.family.BenchInboxItem
import com.bradania.family.BenchLayout
import com.bradania.family.BenchSection
import com.bradania.family.ReaderEdition
import java.io.IOException
import java.nio.file.Path
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shares records with reader editions through the family files: publishes the
 * record index, reads back the answers, and places the grounds that arrive in
 * the inbox into their records.
 */
class ReaderShare(
    private val files: BenchFamilyFiles?,
    private val store: SettingsStore,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    internal val device: String,
    internal val now: () -> OffsetDateTime,
    private val isPro: () -> Boolean,
    private val signals: Signals,
    private val studies: () -> List<Path>,
    private val open: () -> Study?,
) {
    /** The answers last read back, by passage. */
    private val answered = MutableStateFlow<Map<String, BenchAnswerOf>>(emptyMap())
    val answers: StateFlow<Map<String, BenchAnswerOf>> = answered

    /**
     * Without pro this is null even when an answer was read.
     */
    fun bound(passage: String): BenchAnswer? = if (isPro()) answered.value[passage]?.answer else null

    /** The reader editions found at the last look. */
    private val here = MutableStateFlow<Set<ReaderEdition>>(emptySet())
    val readers: StateFlow<Set<ReaderEdition>> = here

    /** What came to these records, as it happens. */
    private val said = MutableStateFlow<List<GroundNotice>>(emptyList())
    val notices: StateFlow<List<GroundNotice>> = said
    /**
     * Ids only grow within this instance, and close() matches notices by id.
     */
    private var noticeIds = 0L

    /** Items already reported as lost, so each is told once. */
    private val toldLost = mutableSetOf<String>()

    private var loop: Job? = null

    /** Wakes the loop before its timer runs out. */
    internal val nudges = Channel<Unit>(Channel.CONFLATED)

    /** The delayed index rewrite after a change, restarted by every further change. */
    private var pending: Job? = null

    /** Keeps looking, writing the index and placing grounds from running at once. */
    private val mutex = Mutex()

    fun start() {
        // Without family files there is nothing to share. A second start() does not launch a
        // second loop.
        if (files == null || loop != null) return
        loop = scope.launch {
            // The first pass always writes the index. After that, only a nudge or a change in the
            // readers present causes a rewrite.
            var withIndex = true
            while (true) {
                look(withIndex)
                // A nudge asks for the index too; a quiet tick only rereads.
                withIndex = withTimeoutOrNull(EVERY) { nudges.receive() } != null
            }
        }
    }

    fun lookNow() {
        // The channel is conflated and trySend never suspends, so many nudges before the loop
        // wakes become one extra look.
        nudges.trySend(Unit)
    }

    /** Records changed; rewrite the index once the changes have settled. */
    fun changed() {
        files ?: return
        pending?.cancel()
        pending = scope.launch {
            delay(GATHER)
            // Cleared before taking the lock, so a later change starts a new timer instead of
            // cancelling a rewrite that is already waiting for the lock or writing.
            pending = null
            mutex.withLock { writeIndex() }
        }
    }

    suspend fun look(withIndex: Boolean = true) {
        mutex.withLock {
            val f = files ?: return@withLock
            val seen = withContext(io) { f.readersHere() }
            // If the set of readers changed, the index is rewritten even on a quiet tick.
            // Otherwise a newly arrived reader would wait for the next change.
            val arrived = seen != here.value
            here.value = seen

            if (withIndex || arrived) writeIndex()
            readAnswers()
            readInbox()
        }
    }

    /**
     * Publishes the record index, or deletes it when sharing is off or no
     * reader is here. Returns whether the file operation succeeded.
     */
    private suspend fun writeIndex(): Boolean = withContext(io) {
        val f = files ?: return@withContext false
        try {
            // Readers are asked for again here rather than reused from look(), because changed()
            // and show() call this without a fresh look.
            if (!store.settings.value.showRecordsToReaders || f.readersHere().isEmpty()) {
                return@withContext f.deleteIndex()
            }
            val list = folders()
            f.writeIndex(RecordIndex.of(list, now().toInstant()))
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /** Every study that can be opened; one that cannot is skipped. */
    internal fun folders(): List<ResearchFolder> = studies()
        .distinct()
        .mapNotNull { p ->
            try {
                ResearchFolder.open(p)
            } catch (e: IOException) {
                null
            } catch (e: SecurityException) {
                null
            }
        }

    fun show(on: Boolean) {
        store.change { it.copy(showRecordsToReaders = on) }
        // Taken under the mutex, so the rewrite does not interleave with a look.
        scope.launch { mutex.withLock { writeIndex() } }
    }

    /** Reads the answers; when they changed, the open desk binds them again. */
    private suspend fun readAnswers() {
        val f = files ?: return
        val fresh = withContext(io) { f.answers() }
        if (fresh == answered.value) return
        answered.value = fresh
        if (isPro()) open()?.openDesk?.bindNow()
    }

    /**
     * Places the inbox items into their records. Unreadable files older than
     * [BenchLayout.INBOX_LIFETIME] and expired items are removed; items whose
     * record cannot be found are reported as lost.
     */
    private suspend fun readInbox() {
        val f = files ?: return
        // With sharing off the inbox is left untouched.
        if (!store.settings.value.showRecordsToReaders) return
        val items = withContext(io) { f.inbox() }.takeIf { it.isNotEmpty() } ?: return
        val at = now().toInstant()
        val records = Records()
        val added = mutableListOf<Placed>()
        for (file in items) {
            val item = file.item
            if (item == null) {
                // An unreadable file younger than INBOX_LIFETIME stays for later looks. Only older
                // ones are removed.
                if (java.time.Duration.between(file.modified, at) > BenchLayout.INBOX_LIFETIME) {
                    withContext(io) { removeInboxFile(f, file) }
                }
                continue
            }
            if (item.hasExpired(at)) {
                withContext(io) { removeInboxFile(f, file) }
                forget(item.id)
                continue
            }
            val target = records.find(item.record)
            // The item stays in the inbox and is tried again on every look. lose() reports it only
            // once.
            if (target == null) {
                lose(item)
                continue
            }
            // When adding fails, the file is kept and retried on the next look. A placement that
            // changed nothing still removes the file, but it adds no notice.
            val placed = add(target, item, item.section.key) ?: continue
            withContext(io) { removeInboxFile(f, file) }
            forget(item.id)
            if (placed.changed) added += placed
        }
        say(added)
        if (added.isNotEmpty()) changed()
    }

    /**
     * Adds the item's ground to its record: through the desk when that record
     * is open there, otherwise straight into the folder.
     */
    private suspend fun add(place: Found, item: BenchInboxItem, wanted: SectionKey): Placed? {
        val block = Grounds.block(item.link, item.quote, item.citation) ?: return null
        // Marks are made only for pro, so the ground is added without binding otherwise.
        val mark = if (isPro()) Grounds.mark(block.link, item.answer) else null

        // The desk is used only when the same study and the same record are open in it, so the
        // ground goes into the desk's own state instead of under it.
        val desk = open()
            ?.takeIf { it.folder.root == place.folder.root }
            ?.openDesk
            ?.takeIf { it.view.value.record?.id == place.record.id }
        val adding = (
            if (desk != null) {
                desk.receive(wanted, block, mark)
            } else {
                withContext(io) { addGroundToRecord(place, wanted, block, mark, this@ReaderShare) }
            }
            ) ?: return null

        if (adding.changed) {
            signals.groundAdded("inbox", item.edition.id, adding.target.key.id)
            if (mark != null) {
                for ((result, edition) in Grounds.boundIn(adding.before, adding.after)) {
                    signals.groundBound(result, edition)
                }
            }
            // Written behind the open study's back: let it look again.
            if (desk == null) open()?.takeIf { it.folder.root == place.folder.root }?.lookNow()
        }
        return Placed(place, item.edition, adding.target, block.passageId, adding.changed)
    }

    /** One notice per record and reader edition for the grounds just added. */
    private fun say(added: List<Placed>) {
        if (added.isEmpty()) return
        val lines = added
            .groupBy { Triple(it.place.folder.root, it.place.record.id, it.edition) }
            .values
            .map { same ->
                val first = same.first()
                GroundNotice.Added(
                    ++noticeIds,
                    first.edition,
                    same.size,
                    FolderReader.titleOf(first.place.record),
                    same.any { it.target.moved },
                    same,
                )
            }
        said.update { it + lines }
    }

    private fun lose(item: BenchInboxItem) {
        // add() returns false when the item is already told, so repeated looks do not repeat the
        // notice.
        if (!toldLost.add(item.id)) return
        said.update { it + GroundNotice.Lost(++noticeIds, item.edition, item.id) }
    }

    /** Drops the lost notice of an item that has been dealt with. */
    private fun forget(item: String) {
        if (toldLost.remove(item)) said.update { all -> all.filterNot { it is GroundNotice.Lost && it.item == item } }
    }

    fun close(notice: GroundNotice) {
        said.update { all -> all.filterNot { it.id == notice.id } }
    }

    /** Takes back the grounds of a notice: through the open desk, or straight from the folder. */
    suspend fun undo(notice: GroundNotice.Added) {
        // Closed first, so the notice goes away even when some grounds cannot be removed.
        close(notice)
        for (placed in notice.placed) {
            val folder = placed.place.folder
            val desk = open()
                ?.takeIf { it.folder.root == folder.root }
                ?.openDesk
                ?.takeIf { it.view.value.record?.id == placed.place.record.id }
            val gone = if (desk != null) {
                // The block is found again by passage id in the desk's current section text. If it
                // was edited away, nothing is removed for it.
                val block = desk.view.value.record?.section(placed.target.key)?.text?.let(Grounds::of)
                    ?.firstOrNull { it.passageId == placed.passage }
                block != null && desk.removeGround(placed.target.key, block, true)
            } else {
                withContext(io) { goneCheck(folder, placed) }
            }
            if (gone && desk == null) {
                open()?.takeIf { it.folder.root == folder.root }?.lookNow()
            }
        }
    }

    /** A record a lost ground can be placed into. */
    data class Destination(
        val root: Path,
        val record: String,
        val title: String,
        val study: String,
        val updated: Instant?,
    )

    /** Every writable, finished record of the studies, most recently updated first. */
    suspend fun destinations(): List<Destination> = withContext(io) {
        folders().flatMap { f ->
            val study = try {
                f.info.title?.takeIf(String::isNotBlank)
            } catch (e: IOException) {
                null
            } ?: f.root.fileName?.toString().orEmpty()
            try {
                f.records()
                    .filter { it.isWritable && !it.isDraft && it.id != null }
                    .map { r ->
                        Destination(
                            f.root, r.id!!, FolderReader.titleOf(r), study,
                            (r.updated ?: r.created)?.toInstant(),
                        )
                    }
            } catch (e: IOException) {
                emptyList()
            }
        }.sortedByDescending { it.updated }
    }

    /** Places a lost item into the record the user chose. */
    suspend fun place(notice: GroundNotice.Lost, to: Destination) {
        mutex.withLock {
            val f = files ?: return@withLock
            // The file is looked up again, since a look may have placed or removed it meanwhile.
            // If it is gone, the notice is simply closed.
            val file = withContext(io) { f.inbox() }.find { it.item?.id == notice.item }
            if (file == null) {
                close(notice)
                return@withLock
            }
            val item = file.item!!
            // If the chosen record has vanished, nothing is done and the lost notice stays.
            val record = Records().find(to.record, to.root) ?: return@withLock
            val placed = add(record, item, item.section.key) ?: return@withLock
            withContext(io) { removeInboxFile(f, file) }
            forget(item.id)
            if (placed.changed) {
                say(listOf(placed))
                changed()
            }
        }
    }

    /** Looks records up by id, reading each study's records at most once. */
    internal inner class Records {
        /**
         * One instance serves one pass, so each study's records are read at most once per pass. A
         * failed read is kept as empty for the rest of the pass.
         */
        internal val read = mutableMapOf<Path, List<RecordFile>>()

        suspend fun find(id: String, only: Path? = null): Found? = withContext(io) {
            for (root in studies().distinct()) {
                if (only != null && root != only) continue
                val folder = try {
                    ResearchFolder.open(root) ?: continue
                } catch (e: IOException) {
                    continue
                } catch (e: SecurityException) {
                    continue
                }
                val records = read.getOrPut(root) {
                    try {
                        folder.records()
                    } catch (e: IOException) {
                        emptyList()
                    }
                }
                // The first study in studies() order that holds the id wins.
                records.find { it.id == id }?.let { return@withContext Found(folder, it) }
            }
            null
        }
    }

    /** A record and the study it belongs to. */
    class Found(val folder: ResearchFolder, val record: RecordFile)

    /** A ground just placed into a record; see [undo]. */
    class Placed(
        internal val place: Found,
        val edition: ReaderEdition,
        val target: Grounds.Target,
        internal val passage: String,
        val changed: Boolean,
    )

    private val BenchSection.key: SectionKey
        get() = SectionKey.of(serialName) ?: SectionKey.Question

    private val BenchSection.serialName: String
        get() = name.lowercase(Locale.ROOT)

    companion object {
        private val EVERY = 10.seconds

        /** How long changes gather before the index is rewritten. */
        private val GATHER = 5.seconds
    }
}
