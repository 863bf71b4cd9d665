package com.bradania.bench.desktop.services

import com.bradania.family.BenchAnswers
import com.bradania.family.BenchInboxItem
import com.bradania.family.BenchIndex
import com.bradania.family.BenchLayout
import com.bradania.family.ReaderEdition
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import kotlin.io.path.name

/** Représentant du bureau dans un dossier Bradania : le bulletin publié, les réponses
 *  des éditions, la boîte d'envoi. */
class BenchFamilyFiles(val family: FamilyFolder) {

    val dir: Path = family.dir.resolve("bench")
    val index: Path = dir.resolve("index.json")

    /** Les éditions installées là où la famille vit. */
    fun readersHere(): Set<ReaderEdition> =
        family.appsHere().mapNotNullTo(sortedSetOf()) { ReaderEdition.of(it) }

    /** Lecture directe du bulletin. */
    fun readIndex(): BenchIndex? = read(index, BenchIndex::decode)

    /** Publie le bulletin : un bulletin identique encore frais n'est pas réécrit.
     *  Renvoie true seulement quand le fichier a été écrit. */
    fun writeIndex(index: BenchIndex): Boolean {
        val there = readIndex()
        // Only content decides, since writtenAt is copied over first. An identical bulletin
        // written 10 hours ago is kept; at 25 hours it is rewritten to refresh writtenAt. A stored
        // writtenAt later than the new one gives a negative duration, so it is kept too.
        if (there != null && there.copy(writtenAt = index.writtenAt) == index &&
            Duration.between(there.writtenAt, index.writtenAt) < REFRESH_AFTER) return false
        FamilyFolder.createPrivately(dir)
        writeWhole(this.index, index.encode())
        return true
    }

    /** Le bulletin s'en va : le lieu reste vide. */
    fun deleteIndex(): Boolean =
        try { Files.deleteIfExists(index) } catch (_: IOException) { false }

    /** Le travail de toutes les éditions : passage → qui a répondu quoi. Un fichier
     *  illisible n'empêche pas les autres de parler. */
    fun answers(): Map<String, BenchAnswerOf> = buildMap {
        for (edition in ReaderEdition.entries) {
            val answers = read(dir.resolve(BenchLayout.answers(edition)), BenchAnswers::decode)
                ?: continue
            // A file whose declared edition differs from its own path's edition is ignored.
            if (answers.edition != edition) continue
            // For the same passage, an edition later in entries order replaces an earlier one.
            for (answer in answers.answers) put(answer.passage!!, BenchAnswerOf(edition, answer))
        }
    }

    /** Un fichier de la boîte d'envoi : l'acte (s'il se lit) et son âge de dépôt. */
    class InboxFile(val path: Path, val item: BenchInboxItem?, val modified: Instant)

    /** La boîte d'envoi, dans l'ordre de dépôt. Un fichier illisible reste dans la liste,
     *  sans acte. */
    fun inbox(): List<InboxFile> {
        val files = try {
            val folder = dir.resolve("inbox")
            if (!Files.isDirectory(folder)) return emptyList()
            // The filter runs inside use, so the list is complete before the stream closes.
            Files.newDirectoryStream(folder).use { stream ->
                stream.filter {
                    it.name.endsWith(".json") && !it.name.startsWith(".") && Files.isRegularFile(it)
                }
            }
        } catch (_: IOException) { return emptyList() }
        /**
         * Sorted by createdAt when the item decodes, otherwise by modification time; the name
         * breaks ties.
         */
        return files.mapNotNull { path ->
            // Un fichier disparu entre-temps n'est plus un envoi.
            val modified = try { Files.getLastModifiedTime(path).toInstant() }
                catch (_: IOException) { return@mapNotNull null }
            // L'acte ne compte que si son identifiant correspond au nom du fichier.
            val item = read(path, BenchInboxItem::decode)
                ?.takeIf { it.id + ".json" == path.name }
            InboxFile(path, item, modified)
        }.sortedWith(compareBy({ it.item?.createdAt ?: it.modified }, { it.path.name }))
    }

    fun remove(file: Path): Boolean = try {
        Files.deleteIfExists(file)
    } catch (_: IOException) {
        false
    }

    /**
     * Null for a missing or non-regular file, an I/O error, or a decode failing with either caught
     * exception.
     */
    private fun <T> read(file: Path, decode: (String) -> T): T? = try {
        if (Files.isRegularFile(file)) decode(Files.readString(file)) else null
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: IllegalStateException) {
        null
    }

    companion object {
        /** En deçà, un bulletin identique n'est pas réécrit. */
        val REFRESH_AFTER: Duration = Duration.ofHours(24)
    }
}
