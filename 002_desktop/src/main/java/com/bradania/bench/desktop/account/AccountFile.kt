package com.bradania.bench.desktop.account

import com.bradania.bench.desktop.services.writeWhole
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The single on-disk account record, `account.json`: the stored [Kept.session], a licensed
 * [Kept.licence] code, and a free-family [Kept.familyCode]. An empty [Kept] means no file yet
 * (a fresh install, or signed out).
 *
 * This uses plain JSON through kotlinx.serialization.
 */
class AccountFile(val file: Path) {

    @Serializable
    data class Session(val token: String, val userId: String, val email: String) {
        // Only the user id is shown; the token and e-mail stay out of logs.
        override fun toString(): String = "Session(userId=$userId)"
    }

    /**
     * sourceEdition defaults to null, so records written without it still decode.
     */
    @Serializable
    data class Code(val code: String, val acceptedAt: Long, val sourceEdition: String? = null) {
        // The code itself is not shown.
        override fun toString(): String = "Code(acceptedAt=$acceptedAt, sourceEdition=$sourceEdition)"
    }

    @Serializable
    data class Kept(
        val session: Session? = null,
        val licence: String? = null,
        val familyCode: Code? = null,
    ) {
        // Only whether each part is present is shown.
        override fun toString(): String =
            "Kept(session=${session != null}, licence=${licence != null}, familyCode=${familyCode != null})"
    }

    /** Reads the record, or an empty [Kept] when no file has been written (or it is unreadable/corrupt). */
    fun read(): Kept = runCatching {
        // A directory at this path, bad JSON or a read error also yields an empty Kept.
        if (Files.isRegularFile(file)) json.decodeFromString<Kept>(file.readText()) else Kept()
    }.getOrDefault(Kept())

    /**
     * Writes the record, or removes the file when [kept] carries no session, licence or code (the
     * signed-out state). Best-effort: returns whether the write succeeded.
     */
    fun write(kept: Kept): Boolean = runCatching {
        // With nothing to keep, the file is removed rather than written, so a later read() returns
        // Kept() just as on a fresh install. A file that is already gone still counts as success.
        if (kept.session == null && kept.licence == null && kept.familyCode == null) {
            Files.deleteIfExists(file)
        } else {
            writeWhole(file, json.encodeToString<Kept>(kept) + "\n", durable = true)
        }
    }.isSuccess

    companion object {
        /** The account file name. */
        const val FILE_NAME: String = "account.json"

        /**
         * Unknown keys are skipped so that a record with extra fields still decodes; otherwise
         * read() would fall back to an empty Kept and drop the stored session.
         */
        private val json: Json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
