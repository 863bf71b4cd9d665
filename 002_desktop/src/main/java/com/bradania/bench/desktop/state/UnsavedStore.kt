package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.writeWhole
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Holds what you have typed but not saved, on disk, one file for each record.
 *
 * What you typed but have not decided on is held as well as what you typed.
 *
 * Nothing is written if writing fails.
 *
 * @param folder the folder that holds the files.
 */
class UnsavedStore(private val folder: Path) {

    @Serializable
    data class Unsaved(
        /** Which study it is for. */
        val study: String,
        /** The record id in it, or [NEW_RECORD] for a record not saved yet. */
        val record: String,
        /** What is on disk: each field with a value. */
        val before: Map<Field, String>,
        /** What you typed: what you intend to save. */
        val typed: Map<Field, String>,
        /** Fields you typed but have not yet decided on. */
        val undecided: Set<Field> = emptySet(),
        /** A message carried between records. */
        val follows: String? = null,
    )

    /** The file for one record, named by a hash of the study and record ids. */
    @OptIn(ExperimentalStdlibApi::class)
    private fun file(study: String, record: String): Path {
        /**
         * The newline keeps study "a" with record "bc" apart from study "ab" with record "c". The
         * same pair always names the same file. Only the first 24 hex characters, 96 bits of the
         * digest, are kept.
         */
        val digest = MessageDigest.getInstance("SHA-256").digest("$study\n$record".toByteArray(Charsets.UTF_8))
        return folder.resolve(digest.toHexString().take(24) + ".json")
    }

    /**
     * Replaces whatever was kept for the same study and record.
     */
    fun keep(unsaved: Unsaved) {
        try {
            writeWhole(file(unsaved.study, unsaved.record), JSON.encodeToString(Unsaved.serializer(), unsaved) + "\n")
        } catch (e: IOException) {
            // Not kept if it can't be written.
        }
    }

    fun find(study: String, record: String): Unsaved? =
        try {
            // A missing file, one that can't be read and one that doesn't parse all give null, so
            // a broken file reads as nothing kept.
            file(study, record).takeIf { Files.isRegularFile(it) }?.let {
                JSON.decodeFromString(Unsaved.serializer(), Files.readString(it))
            }
        } catch (e: IOException) {
            null
        } catch (e: SerializationException) {
            null
        }

    fun drop(study: String, record: String) {
        try {
            // Dropping a record with nothing kept is not an error.
            Files.deleteIfExists(file(study, record))
        } catch (e: IOException) {
            // Left in place if it can't be deleted.
        }
    }

    companion object {
        /** The record that is not saved yet: one being made. */
        const val NEW_RECORD = "new"

        private val JSON = Json {
            // Keys this class doesn't know are skipped rather than failing the whole file.
            ignoreUnknownKeys = true
            prettyPrint = true
        }
    }
}
