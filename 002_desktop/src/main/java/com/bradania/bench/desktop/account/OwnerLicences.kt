package com.bradania.bench.desktop.account

import com.bradania.bench.desktop.services.writeWhole
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

/**
 * The owner licences kept in [dir] (`owner-<edition>.license`): Bench's own, which it writes, and
 * the proof files of other editions, which it only reads.
 */
class OwnerLicences(val dir: Path) {

    /**
     * For example, edition "zotero" maps to owner-zotero.license inside dir.
     */
    fun file(edition: String): Path = dir.resolve("owner-$edition.license")

    /**
     * Keeps Bench's own licence file in step with the account: a missing or blank licence removes
     * the file, and a different one rewrites it. Failures are ignored.
     */
    fun syncOwn(licence: String?) {
        runCatching {
            val target = file("bench")
            if (licence.isNullOrBlank()) {
                Files.deleteIfExists(target)
            } else if (!Files.isRegularFile(target) || target.readText() != licence) {
                // The comparison is exact, so a difference only in whitespace still rewrites the
                // file.
                writeWhole(target, licence, overwrite = true)
            }
        }
    }

    /** A proof file's licence, if the buyer has one of these. Absent or unreadable-shaped = no proof. */
    fun read(edition: String): String? = runCatching {
        val p = file(edition)
        // Directories and files over MAX_BYTES count as no proof, so an oversized file is never
        // read into memory.
        if (!Files.exists(p) || !Files.isRegularFile(p) || Files.size(p) > MAX_BYTES) return null
        // Surrounding whitespace is dropped, so a whitespace-only file counts as no proof.
        p.readText().trim().ifEmpty { null }
    }.getOrNull()

    /** The proof files whose licence verifies for their own edition, as (edition, licence). */
    fun verifiedOthers(verifier: LicenceVerifier): List<Pair<String, String>> =
        PROOF_EDITIONS.mapNotNull { e ->
            read(e)?.let { licence ->
                if (verifier.boughtProEdition(licence) == e) e to licence else null
            }
        }

    companion object {
        /** The proof editions Bench honours, in the order they are checked. */
        val PROOF_EDITIONS = listOf("zotero", "mendeley", "read", "latex", "check")

        /**
         * 64 KiB, checked before the file is read.
         */
        const val MAX_BYTES = 65536L
    }
}
