package com.bradania.bench.records

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlin.io.path.name

/** Writing record files: creating, replacing and renaming them. */
object FileWriting {

    /**
     * Put [text] on [path], which must not already exist. Missing parent
     * directories are created.
     */
    fun createNew(path: Path, text: String) {
        Files.createDirectories(path.parent)
        try {
            // CREATE_NEW checks and creates in one step, so of two writers racing for the same
            // path only one succeeds.
            Files.write(
                path,
                text.toByteArray(Charsets.UTF_8),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
        } catch (race: FileAlreadyExistsException) {
            throw RecordException(RecordException.Reason.AlreadyExists, "${path.name} exists")
        }
    }

    /**
     * Replace [path] with [text], if it still holds the bytes [read].
     *
     * The text goes to a scratch file first, and the target is checked right
     * before the move. Returns the bytes written.
     */
    fun replace(path: Path, read: ByteArray, text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // A sibling keeps the move on one file system, which an atomic move needs; the leading dot
        // hides the file.
        val scratch = path.resolveSibling(".${UUID.randomUUID()}.tmp")
        try {
            // CREATE_NEW so that an existing file is never written over.
            Files.write(scratch, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            // Checked after the scratch write, so only the move follows the comparison.
            checkUnchanged(path, read)
            try {
                Files.move(scratch, path, StandardCopyOption.ATOMIC_MOVE)
            } catch (unsupported: AtomicMoveNotSupportedException) {
                // The content is already fully written to the scratch file.
                Files.move(scratch, path, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this finds nothing; after a failure it removes the leftover.
            Files.deleteIfExists(scratch)
        }
        return bytes
    }

    /**
     * Rename [from] to [to], where [to] must be free unless it is the same
     * file as [from], as with a change of case only.
     */
    fun rename(from: Path, to: Path) {
        // True for a change of case only on a case-insensitive file system.
        val sameFile = Files.exists(to) && Files.isSameFile(from, to)

        if (Files.exists(to) && !sameFile) {
            throw RecordException(RecordException.Reason.AlreadyExists, "${to.name} exists")
        }

        // A target that is the same file as the source goes through a
        // scratch name first.
        val moved =
            if (sameFile) {
                val scratch = from.resolveSibling(".${UUID.randomUUID()}.tmp")
                // The file leaves its name first, so the final move goes to a name that no longer
                // exists.
                Files.move(from, scratch)
                scratch
            } else {
                from
            }
        try {
            Files.move(moved, to)
        } catch (race: IOException) {
            // Returns the file to its original name, so a failed rename leaves it where it was.
            if (sameFile) Files.move(moved, from)
            // A name taken in the meantime is reported like the check above.
            if (race is FileAlreadyExistsException) {
                throw RecordException(RecordException.Reason.AlreadyExists, "${to.name} exists")
            }
            throw race
        }
    }

    fun checkUnchanged(path: Path, read: ByteArray) {
        // A missing path, or one that is not a regular file, counts as changed.
        val unchanged =
            Files.isRegularFile(path) && Files.readAllBytes(path).contentEquals(read)
        if (!unchanged) {
            throw RecordException(
                RecordException.Reason.ChangedOnDisk,
                "${path.name} changed since it was read",
            )
        }
    }
}
