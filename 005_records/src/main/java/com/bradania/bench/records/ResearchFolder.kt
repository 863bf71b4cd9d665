/*
 * Reads and creates research folders: a root directory marked by a manifest file, holding records,
 * figure recipes, data files and per-record history. Every accessor lists the disk anew, drops
 * dot-named entries and sorts by code point, then reads bytes and pairs them with a slash-joined
 * path relative to the root. A file that vanishes between listing and reading is dropped, because
 * read turns NoSuchFileException into null. Lookups built from caller strings must stay under the
 * root or under figures, and fileAt also requires each relative component to be spelled as its
 * directory holds it. create validates the manifest values before writing anything and writes the
 * manifest last, so open and find recognise the folder only once the rest exists.
 */
package com.bradania.bench.records

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readBytes

/**
 * A research folder on disk, identified by its `.bradania/folder.yaml`.
 *
 * Nothing is cached: every call reads the folder anew.
 */
class ResearchFolder private constructor(val root: Path) {
    /** The contents of `.bradania/folder.yaml`. */
    val info: FolderInfo get() = FolderInfo(root.resolve(INFO).readBytes())

    /** The `.md` files directly under `records/`, in name order. */
    fun records(): List<RecordFile> =
        recordPaths().mapNotNull { path -> read(path)?.let { RecordFile(relative(path), it) } }

    /** The record at a folder-relative path. */
    fun record(file: String): RecordFile {
        // root is always absolute and normalised, so a path climbing out with `..` fails the
        // startsWith check; "records/../../x" normalises above root and throws
        // NoSuchFileException.
        val path = root.resolve(file).normalize()
        if (!path.startsWith(root)) throw NoSuchFileException(file)
        // Unlike records(), a missing file throws here instead of being skipped, and the
        // RecordFile keeps [file] exactly as the caller wrote it.
        return RecordFile(file, path.readBytes())
    }

    /** Every `figures/<id>/recipe.yaml`, sorted by folder id. */
    fun figures(): List<FigureFile> =
        recipePaths().mapNotNull { path -> read(path)?.let { FigureFile(relative(path), it) } }

    /** One figure recipe by its folder id; null when the figure is not present. */
    fun figure(name: String): FigureFile? =
        figureFile(name)?.let { path -> FigureFile(relative(path), path.readBytes()) }

    /** Every file under `data/`, skipping dot-files and dot-directories, in code-point order. */
    fun dataFiles(): List<String> = filesOf("data")

    /**
     * Walks the whole subtree, unlike childrenOf, which looks only one level down; a missing base
     * or a base that is not a directory yields an empty list.
     */
    internal fun filesOf(name: String): List<String> {
        val base = root.resolve(name)
        if (!Files.isDirectory(base)) return emptyList()
        val found = ArrayList<String>()
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            // Dot-directories are skipped along with everything under them.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir.name.startsWith(".")) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            // Files.isRegularFile follows links, so a symbolic link is listed only when it points
            // at a regular file.
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Dot-files are skipped wherever they are.
                if (!file.name.startsWith(".") && Files.isRegularFile(file)) {
                    found.add(relative(file))
                }
                return FileVisitResult.CONTINUE
            }

            // An entry that cannot be read is passed over instead of aborting the whole walk.
            override fun visitFileFailed(file: Path, e: IOException): FileVisitResult =
                FileVisitResult.CONTINUE
        })
        // Walk order depends on the file system, so sorting here makes the result repeatable.
        return found.sortedWith(byCodePoint)
    }

    /**
     * The change log of one record, oldest first.
     *
     * Entries without a date sort last. An id that is not a record id has no entries.
     */
    fun history(recordId: String): List<HistoryEntry> {
        // An id rejected by RecordWriter.ID returns nothing before any path is built from it.
        if (!RecordWriter.ID.matches(recordId)) return emptyList()
        return filesIn(root.resolve(HISTORY).resolve(recordId)) { it.endsWith(".md") }
            .mapNotNull { path -> read(path)?.let { HistoryEntry(relative(path), it) } }
            .sortedWith(compareBy(nullsLast<Instant>()) { it.at?.toInstant() })
    }

    /** The record together with its change log, already ordered. */
    fun predictionState(record: RecordFile): PredictionState =
        PredictionState(record, record.id?.let { history(it) } ?: emptyList())

    /** Checks this folder and, when given, the workbook names. */
    fun check(workbooks: WorkbookNames? = null): FolderReport =
        FolderCheck(this, workbooks).run()

    /**
     * Only a missing file becomes null; any other I/O error still propagates to the caller.
     */
    internal fun read(path: Path): ByteArray? = try {
        path.readBytes()
    } catch (_: NoSuchFileException) {
        null
    }

    internal fun recordPaths(): List<Path> = filesIn(root.resolve("records")) { it.endsWith(".md") }

    /**
     * A figure directory without a regular recipe.yaml is left out instead of producing an empty
     * entry.
     */
    internal fun recipePaths(): List<Path> =
        foldersIn(root.resolve("figures")).map { it.resolve(RECIPE) }.filter { it.isRegularFile() }

    /**
     * Ordered first by history folder, then by file name inside each folder.
     */
    internal fun historyPaths(): List<Path> =
        foldersIn(root.resolve(HISTORY)).flatMap { filesIn(it) { name -> name.endsWith(".md") } }

    /**
     * "../x" resolves to figures/../x/recipe.yaml, which normalises outside figures and gives null
     * even when the file exists.
     */
    internal fun figureFile(name: String): Path? {
        val figures = root.resolve("figures")
        return fileAt(figures, "$name/$RECIPE")?.takeIf { it.normalize().startsWith(figures) }
    }

    /** [path] relative to the root, joined with `/`. */
    internal fun relative(path: Path): String = root.relativize(path).joinToString("/")

    private fun filesIn(folder: Path, accept: (String) -> Boolean): List<Path> =
        childrenOf(folder).filter { accept(it.name) && it.isRegularFile() }

    private fun foldersIn(folder: Path): List<Path> =
        childrenOf(folder).filter { it.isDirectory() }

    /**
     * The stream is closed by use, and sorting by name makes the listing order the same on every
     * file system.
     */
    private fun childrenOf(folder: Path): List<Path> {
        if (!folder.isDirectory()) return emptyList()
        return Files.newDirectoryStream(folder).use { it.toList() }
            .filterNot { it.name.startsWith(".") }
            .sortedWith(compareBy(byCodePoint) { it.name })
    }

    companion object {
        /**
         * The presence of this file as a regular file is the only thing that marks a directory as
         * a research folder.
         */
        const val INFO = ".bradania/folder.yaml"
        const val HISTORY = ".bradania/history"
        const val RECIPE = "recipe.yaml"

        /** The research folder whose root is [root]; null when it has no folder manifest. */
        fun open(root: Path): ResearchFolder? {
            val info = root.resolve(INFO)
            if (!info.isRegularFile()) return null
            // The stored root is absolute and normalised, which the startsWith checks in record
            // and figureFile rely on.
            return ResearchFolder(root.toAbsolutePath().normalize())
        }

        /** The nearest enclosing research folder, scanning upward; null when there is none. */
        fun find(inside: Path): ResearchFolder? =
            generateSequence(inside.toAbsolutePath().normalize()) { it.parent }
                .firstNotNullOfOrNull { open(it) }

        /**
         * Creates a research folder at [root]: its directories, `.bradania/.gitignore`,
         * `.bradania/agents.md` for [language] and the folder manifest.
         *
         * Throws when [root] already is a research folder.
         */
        fun create(
            root: Path,
            title: String?,
            language: String,
            created: LocalDate = LocalDate.now(),
            ids: UuidV7 = UuidV7(),
        ): ResearchFolder {
            // Only the manifest counts here; existing directories and files from an earlier
            // partial setup are reused.
            if (root.resolve(INFO).isRegularFile()) {
                throw RecordException(RecordException.Reason.AlreadyExists, "$root is a research folder")
            }
            // Validated against the folder schema before anything is written.
            val values = buildMap<String, Any> {
                // buildMap keeps insertion order, and that order becomes the key order of the
                // written manifest.
                put("bradania", "research_folder")
                put("version", 1L)
                put("id", ids.next())
                // A null or blank title leaves the key out entirely.
                if (!title.isNullOrBlank()) put("title", strip(title).nfc())
                put("language", language)
                put("created", created.toString())
            }

            // Only the first violation is reported, as "path: message", and nothing is on disk yet
            // when this throws.
            JsonSchema.folder.violations(values).firstOrNull()?.let {
                throw IllegalArgumentException("${it.path}: ${it.message}")
            }
            // Creating HISTORY also creates `.bradania`, which the files written below need as
            // their parent.
            for (directory in listOf("records", "figures", "data", HISTORY)) {
                root.resolve(directory).createDirectories()
            }
            // Files already present are left alone.
            createIfMissing(root.resolve(".bradania/.gitignore"), "cache/\n")
            // Japanese guide for a `ja` language family, English otherwise.
            val family = language.lowercase().substringBefore('-')
            // "ja-JP" and "JA" give family "ja" and the Japanese guide; "en-US" or "fr" give the
            // English one.
            createIfMissing(
                root.resolve(".bradania/agents.md"),
                resourceText("agents/${if (family == "ja") "ja" else "en"}.md"),
            )
            // Each entry becomes a "key: value" line; written after everything else, so open
            // succeeds only for a complete folder.
            FileWriting.createNew(
                root.resolve(INFO),
                values.entries.joinToString("") { (k, v) -> "$k: ${YamlText.value(v)}\n" },
            )
            return ResearchFolder(root.toAbsolutePath().normalize())
        }

        private fun createIfMissing(path: Path, text: String) {
            if (!Files.exists(path)) FileWriting.createNew(path, text)
        }

        /**
         * The regular file at [path] resolved against [folder].
         *
         * Null when there is no such file, when [path] cannot be parsed, when a
         * relative [path] contains a backslash, or when one of its components is
         * not spelled as its directory holds it. An absolute [path] is taken as is.
         */
        fun fileAt(folder: Path, path: String): Path? {
            try {
                // Absoluteness is judged by the folder's own file system, and resolve returns an
                // absolute path unchanged, so it may point anywhere.
                val absolute = folder.fileSystem.getPath(path).isAbsolute
                // Relative paths with a backslash are refused.
                if (!absolute && '\\' in path) return null
                val resolved = folder.resolve(path)
                // A directory or a missing target gives null.
                if (!resolved.isRegularFile()) return null
                if (absolute) return resolved
                // On a case-insensitive file system "Records/A.md" can resolve to records/a.md;
                // the spelling check refuses it.
                return if (isNamedAsWritten(folder, path)) resolved else null
            } catch (_: InvalidPathException) {
                // Raised for text that the file system cannot turn into a path.
                return null
            }
        }

        /**
         * Whether every component of [path] names an entry of its directory as
         * written, up to Unicode NFC normalisation.
         *
         * `..` climbs to the parent; a directory that cannot be listed is accepted.
         */
        private fun isNamedAsWritten(folder: Path, path: String): Boolean {
            fun nfc(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)

            // Starting absolute and normalised makes parent steps for `..` reliable.
            var at = folder.toAbsolutePath().normalize()
            // Only '/' separates components; relative paths containing a backslash were refused
            // before this point.
            for (component in path.split('/')) {
                when (component) {
                    "", "." -> continue
                    ".." -> {
                        // Climbing above the file system root stops the check and accepts the
                        // path.
                        at = at.parent ?: return true
                        continue
                    }
                }
                val held = try {
                    Files.newDirectoryStream(at).use { entries -> entries.map { it.name } }
                } catch (_: IOException) {
                    // A directory that cannot be listed cannot be checked.
                    return true
                }
                // Both sides are NFC-normalised, so a decomposed "e" plus combining acute matches
                // a stored "é", while a difference in case still fails.
                if (held.none { nfc(it) == nfc(component) }) return false
                // Continues with the component as written, and the next pass lists that directory.
                at = at.resolve(component)
            }
            return true
        }
    }
}
