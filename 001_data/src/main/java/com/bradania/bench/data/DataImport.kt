package com.bradania.bench.data

import com.bradania.bench.records.DataFileKind
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.ResearchFolder

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID

/**
 * Brings files into the project's data/ directory, names them, and
 * replaces them.
 */
class DataImport(private val folder: ResearchFolder) {

    private val data: Path = folder.root.resolve("data")

    /**
     * Brings [bytes] in under [name] — verbatim, parsed nowhere. Never
     * overwrites: a collision with different content raises
     * [DataException.Reason.AlreadyExists].
     */
    fun add(name: String, bytes: ByteArray): StoredData {
        val checked = checkName(name)
        DataFiles.kindOf(checked)
        // 209715200 is 200 × 1024 × 1024 bytes.
        if (bytes.size > 209715200) {
            fail(DataException.Reason.TooLarge, "${bytes.size} bytes")
        }
        val path = data.resolve(checked)
        checkInside(path)
        Files.createDirectories(data)
        val stored = StoredData("data/$checked", sha256(bytes), isNew = true)
        try {
            // A fast path only; createLink below still refuses a file created after this check.
            if (Files.exists(path)) throw FileAlreadyExistsException(checked)
            withTemporary(path, bytes) { temporary ->
                // createLink fails on an existing target.
                try {
                    Files.createLink(path, temporary)
                } catch (e: FileAlreadyExistsException) {
                    // FileAlreadyExistsException is itself an IOException, so it must be rethrown
                    // here or the next catch would turn a taken name into a move.
                    throw e
                } catch (e: IOException) {
                    // A move without REPLACE_EXISTING also fails on an existing target, so the
                    // outer catch still sees a collision.
                    Files.move(temporary, path) // filesystem without hard links
                } catch (e: UnsupportedOperationException) {
                    Files.move(temporary, path)
                }
            }
        } catch (e: FileAlreadyExistsException) {
            // An identical file already there counts as the same import.
            if (Files.isRegularFile(path) && Files.readAllBytes(path).contentEquals(bytes)) {
                return stored.copy(isNew = false)
            }
            fail(DataException.Reason.AlreadyExists, checked)
        }
        return stored
    }

    /** Imports a pasted [table] as a .csv file. */
    fun add(name: String, table: PastedTable): StoredData {
        // The check ignores case, so "Data.CSV" keeps its own ending.
        val csv = if (name.lowercase().endsWith(".csv")) name else "$name.csv"
        return add(csv, table.csv())
    }

    /**
     * Replaces the file at [file] with [bytes], but only if it is still
     * the one the editor read ([seen]). Nothing is merged. Returns every
     * figure built from it — their recipes now disagree with the data.
     */
    fun replace(file: String, seen: String, bytes: ByteArray): List<DataUse> {
        val path = path(file)
        DataFiles.kindOf(path.fileName.toString())
        if (bytes.size > 209715200) {
            fail(DataException.Reason.TooLarge, "${bytes.size} bytes")
        }
        // Check and overwrite are not one step.
        val readNow = if (Files.isRegularFile(path)) Files.readAllBytes(path) else null
        // seen is the SHA-256 hex of what the editor read; a file that has vanished fails the same
        // way.
        if (readNow == null || sha256(readNow) != seen) fail(DataException.Reason.ChangedOnDisk, file)
        // Collected before the overwrite, since usedBy returns nothing once the file is gone.
        val uses = usedBy(file)
        withTemporary(path, bytes) { temporary ->
            try {
                // Readers see either the old or the new file, never half of one; the fallback
                // below replaces the file non-atomically.
                Files.move(
                    temporary, path,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
            }
        }
        return uses
    }

    /**
     * Figures whose recipe reads the file at [file] — by the identity of
     * the file itself, never by how a path happens to be spelled.
     */
    fun usedBy(file: String): List<DataUse> {
        val path = path(file)
        if (!Files.exists(path)) return emptyList()
        return folder.figures().mapNotNull { figure ->
            val used = figure.recipe?.data ?: return@mapNotNull null
            // A reference may climb with ../, so the file it names is not
            // lexically inside data/. Compare where it actually points:
            // prefix-checking here hides every one of them.
            val base = folder.root.resolve(figure.file).parent
            val reached = ResearchFolder.fileAt(base, used.file) ?: return@mapNotNull null
            // Compares the files themselves, so two spellings such as data/a.csv and
            // figs/../data/a.csv match.
            if (!Files.isSameFile(reached, path)) return@mapNotNull null
            DataUse(figure.name, figure.file, used.sha256)
        }
    }

    /** The first name built from [name] (NFC) that is free. */
    fun freeName(name: String): String {
        val checked = checkName(name)
        val stem = checked.substringBeforeLast('.')
        val end = checked.substring(stem.length)
        // If "results.csv" is taken, the second try is "results-2.csv". The stem keeps 80 - 4 - 8
        // = 68 characters, leaving room for "-" and the number.
        return generateSequence(1) { it + 1 }.map { n ->
            if (n == 1) checked else "${stem.take(MAX_NAME - end.length - 8).trimEnd(' ', '.')}-$n$end"
        }.first { !Files.exists(data.resolve(it)) }
    }

    // Resolves [file] against the folder; only paths strictly inside data/ pass.
    private fun path(file: String): Path {
        val path = runCatching { folder.root.resolve(file).normalize() }.getOrNull()
        // Path.startsWith compares whole components, so data2/x does not pass; data/ itself is
        // refused.
        if (path == null || !path.startsWith(data) || path == data) {
            fail(DataException.Reason.InvalidName, file)
        }
        checkInside(path)
        return path
    }

    // Never follows where data/ sends it: not an existing ancestor whose
    // real location has left data/, not a symbolic link.
    private fun checkInside(path: Path) {
        if (!Files.exists(data)) return
        val real = data.toRealPath()
        val ancestor = generateSequence(path.parent) { it.parent }.first(Files::exists)
        // A symbolic link is refused even when it points back inside data/.
        if (ancestor.toRealPath().startsWith(real) && !Files.isSymbolicLink(path)) return
        fail(DataException.Reason.InvalidName, "$path leads out of data/")
    }

    private fun withTemporary(path: Path, bytes: ByteArray, use: (Path) -> Unit) {
        // A hidden, randomly named sibling of the target.
        val temporary = path.resolveSibling(".${UUID.randomUUID()}.tmp")
        try {
            // CREATE_NEW refuses an existing file rather than writing into it.
            Files.write(temporary, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            use(temporary)
        } finally {
            // After createLink the temporary is a second link to the new file, so deleting it
            // leaves the target intact; after a move this does nothing.
            Files.deleteIfExists(temporary)
        }
    }

    companion object {
        private const val MAX_NAME = 80
        private const val FORBIDDEN = """/\:*?"<>|"""
        // Windows device names, with or without an extension.
        private val RESERVED = Regex(
            """(?i)(con|prn|aux|nul|com[0-9¹²³]|lpt[0-9¹²³])(\..*)?""",
        )

        private fun isForbidden(c: Char) = c in FORBIDDEN || c.code < 0x20 || c.code == 0x7F

        /** Accepts [name] as a bare file name, or fails. */
        private fun checkName(name: String): String {
            // NFC makes composed and decomposed spellings of a name the same name.
            val clean = Normalizer.normalize(strip(name), Normalizer.Form.NFC)
            if (
                clean.isEmpty() || clean.startsWith(".") ||
                clean.any(::isForbidden) || clean.endsWith(".") ||
                clean.length > MAX_NAME || RESERVED.matches(clean)
            ) {
                fail(DataException.Reason.InvalidName, name)
            }
            return clean
        }

        /**
         * The file name an imported [original] gets. A last extension of
         * up to 8 characters is kept.
         */
        fun nameFor(original: String): String {
            val normalized = Normalizer.normalize(original, Normalizer.Form.NFC)
            val base = normalized.substringAfterLast('/').substringAfterLast('\\')
            val safe = base.map { if (isForbidden(it)) '-' else it }
                .joinToString("")
                .let(::strip)
                .trimStart('.', ' ')
                .trimEnd('.', ' ')
            val dot = safe.substringAfterLast('.', "")
            // "table.tar.gz" keeps ".gz"; for "x.extension1", whose text after the last dot is
            // longer than 8, the whole name becomes the stem.
            val ext = if (dot.isNotEmpty() && dot.length <= 8) ".$dot" else ""
            val stem = safe.dropLast(ext.length).take(MAX_NAME - ext.length).trimEnd('.', ' ')
            val core = stem.ifEmpty { "data" }

            // Don't end on half of a surrogate pair.
            var fitted = core
            // take() can stop between a surrogate pair; core is never empty, so last() is safe.
            if (Character.isHighSurrogate(fitted.last())) fitted = fitted.dropLast(1)
            val name = fitted + ext
            // "con.csv" becomes "_con.csv".
            return if (RESERVED.matches(name)) "_$fitted$ext" else name
        }

        /** Reads pasted [text] as one table, padded to its widest row. */
        fun paste(
            text: String,
            delimiter: Delimiter? = null,
            decimal: DecimalMark? = null,
        ): PastedTable {
            // 52428800 is 50 × 1024 × 1024 characters.
            if (text.length > 52428800) {
                fail(DataException.Reason.TooLarge, "${text.length} characters")
            }
            val body = text.removePrefix("\uFEFF")
            if (body.isBlank()) fail(DataException.Reason.NoTable)
            // Any tab in the paste makes tab the delimiter unless one was given.
            val chosen = delimiter ?: if ('\t' in body) Delimiter.Tab else null
            val detected = Detection.text(body, Delimiter.Tab, chosen, decimal)
            // The whole paste is one table, not cut at the first gap.
            val cut = DelimitedText.rows(body, detected.delimiter!!.value.char)
            val width = cut.maxOf { it.size }
            // Short rows are padded with empty cells: with widths 3 and 1, the second becomes [x,
            // "", ""].
            val rows = cut.map { row -> List(width) { row.getOrNull(it).orEmpty() } }
            return PastedTable(rows, detected.copy(kind = DataFileKind.Text))
        }

        internal fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()
    }
}
