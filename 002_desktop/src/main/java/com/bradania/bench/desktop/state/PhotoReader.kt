package com.bradania.bench.desktop.state

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Reads a photo from the photo folder under [root] and keeps looking at the
 * file until it could be shown, polling on [reading].
 */
class PhotoReader(private val root: Path, private val reading: CoroutineDispatcher) {
    /**
     * Emits the state of [name] each time its file stamp changes, converting
     * a readable image with [convert]. Completes once a picture was shown.
     */
    fun <T> watch(name: String, convert: (BufferedImage) -> T): Flow<PhotoState<T>> = flow {
        val file = Photos.file(root, name)
        // Starts at a value no stamp takes, since stamps always hold a space, so the first look
        // always emits, even Missing.
        var seen: String? = ""
        while (true) {
            // An invalid name gives no file and a null stamp, so it shows Missing and is never
            // re-read.
            val stamp = file?.let(::stampOf)
            if (stamp != seen) {
                seen = stamp
                val now = when {
                    stamp == null -> PhotoState.Missing
                    else -> Photos.read(file!!)?.let { PhotoState.Shown(convert(it)) }
                        ?: PhotoState.Unreadable
                }
                emit(now)
                // Once a picture is up, watching stops.
                if (now is PhotoState.Shown<*>) return@flow
            }
            // Missing and Unreadable keep polling, and a change in size or modified time re-reads
            // the file.
            delay(LOOK_AGAIN)
        }
    }.flowOn(reading)

    // Size and modified time of a regular file; null when there is none or
    // its attributes can't be read.
    private fun stampOf(file: Path): String? = try {
        val stats = Files.readAttributes(file, BasicFileAttributes::class.java)
        // A 2048-byte file modified at 1000 ms gives "2048 1000".
        if (stats.isRegularFile) "${stats.size()} ${stats.lastModifiedTime().toMillis()}" else null
    } catch (_: Exception) {
        null
    }

    private companion object {
        private val LOOK_AGAIN = 2.seconds
    }
}
