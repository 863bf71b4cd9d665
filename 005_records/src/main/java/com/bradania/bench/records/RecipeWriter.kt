package com.bradania.bench.records

import kotlin.io.path.exists

/** Creates and edits figure recipes in a research folder. */
class RecipeWriter(
    private val folder: ResearchFolder,
    private val ids: UuidV7 = UuidV7(),
 ) {

    /** Edits to one recipe, each value addressed by its key path. */
    class Changes(private val edit: YamlEdit) {
        /** Sets the value at [path], replacing the old one. */
        operator fun set(
            vararg path: String,
            to: Any) {
            edit.set(path.toList(), plain(to))
        }
        /** Removes the value at [path]. */
        fun remove(vararg path: String) {
            edit.remove(path.toList())
        }

        // Turns values into the plain types a recipe holds; anything else is refused.
        private fun plain(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double -> value
            is Int -> value.toLong()
            is Float -> value.toDouble()
            is Choice -> value.id
            is List<*> -> value.map(::plain)
            is Map<*, *> -> value.entries.associate { it.key as String to plain(it.value) }
            else -> throw IllegalArgumentException("${value::class.simpleName} is not written into a recipe")
        }
    }

    /**
     * Changes one figure's recipe and writes the result through to disk.
     *
     * The edit works on the recipe text itself, and is refused on a figure that
     * cannot be edited or when it would leave more recipe problems than before.
     */
    fun edit(
        figure: FigureFile, changes: Changes.() -> Unit) = write(figure, edited(figure, changes))

    /** The edit [edit] would make, without writing anything. */
    fun edited(figure: FigureFile, changes: Changes.() -> Unit): FigureFile {
        // Only a version 1 recipe in a folder that is not newer can be edited; anything else is
        // refused as ReadOnly, including a figure that was never read.
        val original = figure.takeIf { it.isRead && it.values["bradania"] == "recipe" && same(it.values["version"], 1L) && folder.info.isNewer.not() } ?: throw RecordException(RecordException.Reason.ReadOnly, figure.file)
        val edit = YamlEdit(original.text!!) { path -> JsonSchema.recipe.keysAt(path) }
        try {
            Changes(edit).changes()
        } catch (why: IllegalArgumentException) {
            throw RecordException(RecordException.Reason.InvalidRecipe, "${figure.file}: ${why.message}")
        }
        val text = edit.finish()
        // An edit that leaves the text unchanged hands back the input figure rather than a new
        // one.
        if (text == figure.text) return figure
        val result = FigureFile(figure.file, text.toByteArray())
        // Problems that were there before must not block an edit that leaves the
        // recipe no more wrong, so problems are compared as counted groups.
        fun problemKey(problem: Problem) = listOf(
            problem.kind,
            problem.path,
            problem.keyword,
            if (problem.kind == Problem.Kind.Schema) "" else problem.message)
        // Schema problems are keyed without their message, so a reworded message alone is not new.
        // A group counting 2 before and 3 after reports all 3 of that group.
        val before = original.problems.map(::problemKey).groupingBy { it }.eachCount()
        val added = result.problems.groupBy(::problemKey).filter { (key, found) -> found.size > (before[key] ?: 0) }.values.flatten()
        if (added.isNotEmpty()) throw RecordException(RecordException.Reason.InvalidRecipe, added.joinToString("\n"))
        return result
    }

    /**
     * Writes [edited] over the [read] file on disk, replacing the bytes that
     * were read.
     */
    fun write(read: FigureFile, edited: FigureFile): FigureFile {
        require(read.file == edited.file) { "${edited.file} is another figure than ${read.file}" }
        if (edited.isSame(read)) return read
        // Refused when either copy or the folder reports itself newer.
        edited.takeIf { it.isRead && it.isNewer.not() && read.isNewer.not() && folder.info.isNewer.not() } ?: throw RecordException(RecordException.Reason.ReadOnly, read.file)
        FileWriting.replace(folder.root.resolve(read.file), read.bytes, edited.text!!)
        return edited
    }

    /**
     * Writes the figure's text back to disk as a new file.
     */
    fun restore(figure: FigureFile): FigureFile {
        val read = figure.takeIf { it.isRead && folder.info.isNewer.not() } ?: throw RecordException(RecordException.Reason.ReadOnly, figure.file)
        FileWriting.createNew(folder.root.resolve(read.file), read.text!!)
        return read
    }

    companion object {
        /** Whether [name] is a valid figure name. */
        fun isName(name: String) = RecordWriter.isName(name)
    }

    /**
     * Creates a new figure named [name] whose recipe holds the required head
     * keys with a fresh id, followed by the given values.
     *
     * A figure whose recipe file already exists is refused rather than
     * overwritten.
     */
    fun create(name: String, values: Map<String, Any?>): FigureFile {
        // The folder version is checked before the name, so a newer folder is ReadOnly even for a
        // bad name.
        if (folder.info.isNewer) throw RecordException(RecordException.Reason.ReadOnly, "the folder is of a newer version")
        // The stripped, NFC form is the one checked and used, while an InvalidName error reports
        // the name as given.
        val clean = name.strip().nfc()
        if (!RecordWriter.isName(clean)) throw RecordException(RecordException.Reason.InvalidName, name)
        val head = mapOf(
            "bradania" to "recipe",
            "version" to 1L,
            "id" to ids.next())
        val edit = YamlEdit(head.entries.joinToString("") { (key, value) -> "$key: ${YamlText.value(value)}\n" }) { null }
        // Given values for bradania, version or id are dropped, so the head always keeps its own,
        // ahead of every other key.
        for ((key, value) in values - head.keys) edit.set(listOf(key), value)
        val file = "figures/$clean/recipe.yaml"
        val created = FigureFile(file, edit.finish().toByteArray())
        // A recipe with any problem is refused before the disk is looked at.
        if (created.problems.isNotEmpty()) throw RecordException(RecordException.Reason.InvalidRecipe, created.problems.joinToString("\n"))
        val path = folder.root.resolve(file)
        if (path.exists()) throw RecordException(RecordException.Reason.AlreadyExists, file)
        FileWriting.createNew(path, created.text!!)
        return created
    }

    /**
     * Records [file] and its [sha256] as the figure's data, written through
     * to disk.
     */
    fun useData(figure: FigureFile, file: String, sha256: String): FigureFile = edit(figure) {
        set("data", "file", to = file)
        set("data", "sha256", to = sha256)
    }

    /** Confirms a draft figure by removing its `draft` key, written through to disk. */
    fun confirmDraft(figure: FigureFile): FigureFile = edit(figure) { remove("draft") }

    /** Finds a name for a new figure based on [wanted] that no folder under
     * `figures` has yet. */
    fun freeName(wanted: String): String {
        // Separators, reserved marks and control characters become '-', and leading or trailing
        // dots and spaces go, so "a/b." gives "a-b".
        val clean = wanted.nfc().map { if (it in "/\\:*?\"<>|" || it < ' ') '-' else it }.joinToString("").strip().trimStart('.', ' ').trimEnd('.', ' ')
        // The cut is 75 code points, not chars, so a surrogate pair is never split, and nothing
        // left falls back to "figure".
        val base = clean.codePoints().limit(75L).toArray().joinToString("") { Character.toString(it) }.strip().ifEmpty { "figure" }
        // Tries base, then base-2, base-3 and so on, taking the first with no folder under
        // figures.
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { this.folder.root.resolve("figures").resolve(it).exists().not() }
    }
}
