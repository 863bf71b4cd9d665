package com.bradania.bench.desktop.state

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a file missing a field still decodes.
 */
@Serializable
data class Settings(
    val language: String? = null,
    val appearance: Appearance = Appearance.System,
    val recent: List<RecentStudy> = emptyList(),
    val window: WindowPlace? = null,
    val reopen: Boolean = false,
    val showRecordsToReaders: Boolean = true,
)

/**
 * Writes [text] to [file], replacing it whole.
 *
 * Any crash while writing [text] should not leave a partially written file behind.
 * The temporary file is placed beside this one and then moved over it, atomically where the file system allows.
 */
fun writeWhole(file: Path, text: String) {
    // Nested settings must not miss a segment, as 'createDirectories' creates the full hierarchy.
    Files.createDirectories(file.parent)
    // A random name beside the target keeps concurrent writes from sharing one temporary file and
    // keeps the move within one directory.
    val temporary = file.resolveSibling(".${UUID.randomUUID()}.tmp")

    try {
        Files.writeString(temporary, text)

        try {
            // Keep the operation on the same directory surface, as atomic replacements are file-system dependent.
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Unlike the atomic move, this one only guarantees that an existing file is replaced.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After success, the temporary file should already be gone. This 'finally' closes the loop if an exception has been thrown.
        Files.deleteIfExists(temporary)
    }
}
