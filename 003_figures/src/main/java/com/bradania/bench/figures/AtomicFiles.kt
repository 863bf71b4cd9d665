/*
 * Writes a batch of files by writing each one to a sibling temporary and moving it over the
 * target. Files whose bytes already match are skipped, and the paths actually written are
 * returned.
 */
package com.bradania.bench.figures

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

object AtomicFiles {
    fun write(files: Map<Path, ByteArray>): Set<Path> {
        // Comparing sizes first means most changed files are caught without reading their
        // contents.
        val changed = files.filter { (file, bytes) ->
            !(file.isRegularFile() && file.fileSize() == bytes.size.toLong() && file.readBytes().contentEquals(bytes))
        }
        val temporaries = linkedMapOf<Path, Path>()
        try {
            changed.forEach { (file, bytes) ->
                file.parent.createDirectories()
                val temporary = file.resolveSibling(".${UUID.randomUUID()}.tmp")
                temporaries[temporary] = file
                // CREATE_NEW fails rather than overwriting if a temporary name already exists.
                temporary.writeBytes(bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            }
            // Every temporary is written before any move, so a failed write leaves all targets
            // untouched.
            temporaries.forEach { (temporary, file) ->
                try {
                    Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    // Fall back to a plain replace where the file system cannot move atomically.
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        } finally {
            // Removes temporaries left after a failure; a temporary that was moved no longer
            // exists, so this does nothing for it.
            temporaries.keys.forEach { it.deleteIfExists() }
        }
        return changed.keys
    }
}
