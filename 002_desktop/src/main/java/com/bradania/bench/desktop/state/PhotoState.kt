package com.bradania.bench.desktop.state

/**
 * What one watched photo shows: still being read, a converted picture,
 * no file, or a file that could not be decoded.
 */
sealed interface PhotoState<out T> {
    /**
     * Never emitted by PhotoReader.watch, whose first state is already a read result.
     */
    data object Reading : PhotoState<Nothing>
    data class Shown<T>(val picture: T) : PhotoState<T>
    data object Missing : PhotoState<Nothing>
    data object Unreadable : PhotoState<Nothing>
}
