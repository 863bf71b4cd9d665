/*
 * Reads a research folder's records and figures into a sorted snapshot, keeping what it parsed
 * last time so that files whose bytes have not changed are not parsed again. read rebuilds the
 * record and figure caches first and then builds the items from them, so figure versions see the
 * current figures. Data columns are cached per data file and checked against a size and
 * modification-time stamp. pulse computes a separate digest that callers can compare between calls
 * to decide whether read is worth running again.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.data.DataException
import com.bradania.bench.data.DataFiles
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.records.FigureFile
import com.bradania.bench.records.LegendRegion
import com.bradania.bench.records.PredictionState
import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.ResearchFolder
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.io.path.name

/** The legend region's text for the file, or the file itself when there is none. */
fun legendText(file: String): String = LegendRegion.find(file)?.text ?: file

class FolderReader(private val folder: ResearchFolder, private val locale: Locale) {
    private var records: Map<String, ReadRecord> = emptyMap()
    /**
     * Keyed by the figure's folder name, which is also how panels refer to other figures in
     * versionOf.
     */
    private var figures: Map<String, ReadFigure> = emptyMap()
    /**
     * Keyed by the data file's path string; entries are overwritten when the stamp changes but are
     * never removed here.
     */
    private val columns = mutableMapOf<String, ReadColumns>()

    /**
     * The raw bytes are kept only so the next read can compare them with the file's current
     * content.
     */
    private class ReadRecord(
        val bytes: ByteArray,
        val events: List<String>,
        val record: RecordFile,
        val prediction: PredictionState,
        val texts: List<SearchText>,
    )

    private class ReadFigure(val bytes: ByteArray, val file: FigureFile)

    private class ReadColumns(val stamp: String, val names: List<String>)

    /**
     * The new maps are built in full before they are assigned, so record and figure still look up
     * the previous read's entries while they work.
     */
    fun read(today: LocalDate): FolderSnapshot {
        val info = folder.info
        records = filesIn(folder.root.resolve("records"))
            .filter { it.name.endsWith(".md") }
            .mapNotNull { record(it) }
            .toMap()
        // This must be assigned before the figure items are built, because versionOf looks up
        // panel figures in this map.
        figures = foldersIn(folder.root.resolve("figures"))
            .mapNotNull { figure(it) }
            .toMap()

        val items = records.map { (file, read) ->
            val record = read.record
            RecordItem(
                file = file,
                id = record.id,
                title = titleOf(record),
                phase = Phase.of(record, read.prediction, today),
                due = record.due,
                hasResult = read.prediction.hasResult,
                judgment = record.judgment,
                next = record.next,
                created = record.created,
                texts = read.texts,
                record = record,
            )
        }.sortedWith(ORDER)

        return FolderSnapshot(
            info = info,
            records = items,
            figures = figures.values.map { item(it.file) },
            dataFiles = folder.dataFiles(),
        )
    }

    /**
     * The parsed record and its search texts are reused when the bytes are unchanged. The whole
     * old entry, including the prediction, is reused only when the history event names also match.
     * Example: a new history file with unchanged record bytes keeps the parsed record and texts
     * but recomputes the prediction.
     */
    private fun record(path: Path): Pair<String, ReadRecord>? {
        val bytes = bytesOf(path) ?: return null
        val file = "records/${path.name}"
        val old = records[file]
        val unchanged = old != null && old.bytes.contentEquals(bytes)
        val record = if (old != null && unchanged) old.record else RecordFile.read(file, bytes)
        val events = record.id
            ?.let { filesIn(folder.root.resolve(".bradania/history").resolve(it)).map { event -> event.name } }
            ?: emptyList()
        if (old != null && unchanged && old.events == events) return file to old
        return file to ReadRecord(
            bytes = bytes,
            events = events,
            record = record,
            prediction = folder.predictionState(record),
            texts = if (old != null && unchanged) old.texts else Search.of(record),
        )
    }

    private fun figure(path: Path): Pair<String, ReadFigure>? {
        // A folder without a readable recipe.yaml is not a figure and is left out of the snapshot.
        val bytes = bytesOf(path.resolve("recipe.yaml")) ?: return null
        val old = figures[path.name]
        val read = if (old != null && old.bytes.contentEquals(bytes)) {
            old
        } else {
            ReadFigure(bytes, FigureFile.read("figures/${path.name}/recipe.yaml", bytes))
        }
        return path.name to read
    }

    private fun item(figure: FigureFile): FigureItem {
        val recipe = figure.recipe
        // The data path is resolved against the figure's own folder. A missing data file or an
        // unreadable one gives no columns.
        val data = recipe?.data?.let { data ->
            ResearchFolder.fileAt(folder.root.resolve("figures").resolve(figure.name), data.file)
                ?.let { columnsOf(it, ReadSettings.of(data)) }
        } ?: emptyList()
        val legend = bytesOf(folder.root.resolve("figures").resolve(figure.name).resolve("legend.md"))
            ?.toString(Charsets.UTF_8).orEmpty()
        val texts = buildList {
            add(SearchText(SearchPlace.Name, figure.name))
            recipe?.title?.let { add(SearchText(SearchPlace.Title, it)) }
            // Lines for which Marks.isMark is true are dropped, so only the remaining legend text
            // is searchable.
            if (legend.isNotBlank()) add(SearchText(SearchPlace.Legend, legend.lines().filterNot(Marks::isMark).joinToString("\n")))
            recipe?.data?.let { add(SearchText(SearchPlace.DataFile, it.file.substringAfterLast('/'))) }
            if (data.isNotEmpty()) add(SearchText(SearchPlace.Columns, data.joinToString(", ")))
        }
        return FigureItem(
            name = figure.name,
            title = recipe?.title,
            kind = recipe?.kind,
            isDraft = recipe?.isDraft ?: false,
            version = versionOf(figure, emptySet()),
            texts = texts,
        )
    }

    // Short hash over the recipe text, the language, the data file's stamp and the versions of panel figures.
    private fun versionOf(figure: FigureFile, seen: Set<String>): String {
        // The parts are joined with a NUL character so that neighbouring parts cannot run together
        // into the same text. A missing data file adds "no data" and a missing panel figure adds
        // "no figure", so each of these still changes the hash.
        val recipe = figure.recipe
        val parts = buildList {
            add(figure.text ?: "")
            add(folder.info.language)
            recipe?.data?.let { data ->
                val path = ResearchFolder.fileAt(folder.root.resolve("figures").resolve(figure.name), data.file)
                add(path?.let { stamp(it) } ?: "no data")
            }
            recipe?.panels?.forEach { panel ->
                if (panel.figure !in seen) {
                    add(figures[panel.figure]?.let { versionOf(it.file, seen + panel.figure) } ?: "no figure")
                }
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
        // Only the first 16 hex characters are kept, which is 64 bits of the SHA-256 digest.
        return digest.digest().toHexString().take(16)
    }

    // Column names are cached per file and read again only when its size or modification time changes.
    private fun columnsOf(path: Path, settings: ReadSettings): List<String> {
        // A file whose attributes cannot be read gives no columns, and nothing is cached for it.
        val stamp = stamp(path) ?: return emptyList()
        columns[path.toString()]?.let { if (it.stamp == stamp) return it.names }
        val names = try {
            // Files over MOST_TO_READ are not parsed and are cached as having no columns until
            // their stamp changes.
            if (Files.size(path) > MOST_TO_READ) emptyList()
            else DataFiles.read(path.name, Files.readAllBytes(path), settings).columns
        } catch (_: DataException) {
            // A file that cannot be parsed is cached as empty, so it is not read again until it
            // changes.
            emptyList()
        } catch (_: IOException) {
            // An I/O failure returns before caching, so the next call tries the file again.
            return emptyList()
        }
        columns[path.toString()] = ReadColumns(stamp, names)
        return names
    }

    // A digest of the sizes and modification times of the watched files, to tell whether the folder changed.
    fun pulse(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val info = folder.root.resolve(".bradania/folder.yaml")
        // This reads the attributes without catching errors, so an IOException from a missing
        // folder.yaml reaches the caller.
        pulseAdd(digest, info, Files.readAttributes(info, BasicFileAttributes::class.java))
        for (name in listOf("records", "figures", "data", ".bradania/history")) {
            val top = folder.root.resolve(name)
            if (!Files.isDirectory(top)) continue
            Files.walkFileTree(top, object : SimpleFileVisitor<Path>() {
                // Hidden folders and the figures' "out" folders are skipped.
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                    if (dir.name.startsWith(".") || (name == "figures" && dir.name == "out")) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (!file.name.startsWith(".")) pulseAdd(digest, file, attrs)
                    return FileVisitResult.CONTINUE
                }

                // Files that can't be visited are left out.
                override fun visitFileFailed(file: Path, e: IOException): FileVisitResult = FileVisitResult.CONTINUE
            })
        }
        return digest.digest().toHexString()
    }

    private fun pulseAdd(digest: MessageDigest, path: Path, attributes: BasicFileAttributes) {
        // Each file adds its path relative to the root, its size and its modification time in
        // milliseconds. A rename, a resize or a touch therefore changes the digest.
        digest.update("${folder.root.relativize(path)}\u0000${attributes.size()}\u0000${attributes.lastModifiedTime().toMillis()}\n".toByteArray())
    }

    companion object {
        /**
         * 32 MiB, which is 33,554,432 bytes.
         */
        private const val MOST_TO_READ = 32L * 1024 * 1024

        private fun stamp(path: Path): String? =
            try {
                val attributes = Files.readAttributes(path, BasicFileAttributes::class.java)
                "$path ${attributes.size()} ${attributes.lastModifiedTime().toMillis()}"
            } catch (_: IOException) {
                null
            }

        fun titleOf(record: RecordFile): String {
            record.title?.takeIf { it.isNotBlank() }?.let { return it }
            val file = record.file.substringAfterLast('/').removeSuffix(".md")
            // When there is no title, the file name without ".md" is used, with a leading digit
            // prefix of the form dddd-dd-dd- removed; for example, 1234-56-78-cells.md gives
            // "cells".
            return file.replace(Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}-"), "")
        }

        // Waiting phases first in phase order, then due records by due date,
        // then newest created first, then by file name in reverse.
        private val ORDER = compareBy<RecordItem> { if (it.phase.waits) it.phase.ordinal else Phase.entries.size }
            .thenBy { if (it.phase == Phase.Due) it.due!!.toEpochDay() else 0 }
            .thenByDescending { it.created?.toInstant() ?: Instant.MIN }
            .thenByDescending { it.file }

        // Null when the path is not a readable regular file.
        private fun bytesOf(path: Path): ByteArray? =
            try {
                // Directories and missing paths give null, just like read failures.
                if (Files.isRegularFile(path)) Files.readAllBytes(path) else null
            } catch (_: IOException) {
                null
            }

        private fun childrenOf(folder: Path): List<Path> {
            if (!Files.isDirectory(folder)) return emptyList()
            // Entries whose names start with "." are dropped, and the rest are sorted by name, so
            // records and figures are read in the same order every time.
            return Files.newDirectoryStream(folder).use { it.toList() }
                .filterNot { it.name.startsWith(".") }
                .sortedBy { it.name }
        }

        private fun filesIn(folder: Path): List<Path> = childrenOf(folder).filter { Files.isRegularFile(it) }

        private fun foldersIn(folder: Path): List<Path> = childrenOf(folder).filter { Files.isDirectory(it) }
    }
}
