package com.bradania.bench.desktop.services

import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlin.io.path.name

/** Write a whole file: the complete new text either reaches the file or the
    old one stays in place, never a half of each. A crash mid-write orphans a
    hidden temporary sibling. [durable] waits until the text is on the disk before the rename;
    without [overwrite] an existing file is left alone and the write fails. */
fun writeWhole(file: Path, text: String, durable: Boolean = false, overwrite: Boolean = true) {
    if (!overwrite && Files.exists(file)) throw FileAlreadyExistsException(file.toString())
    // toAbsolutePath gives a bare file name a parent directory.
    Files.createDirectories(file.toAbsolutePath().parent)
    // A sibling keeps the rename on one filesystem; the random part keeps concurrent writers
    // apart.
    val temporary = file.resolveSibling(
        ".${file.name}.${UUID.randomUUID()}.tmp",
    )
    try {
        Files.writeString(temporary, text)
        if (durable) FileChannel.open(temporary, StandardOpenOption.WRITE).use { it.force(true) }
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            // No atomic rename here: fall back to a plain replacing move.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        // After a successful move this does nothing; after a failure it removes the partial
        // temporary.
        Files.deleteIfExists(temporary)
    }
}
