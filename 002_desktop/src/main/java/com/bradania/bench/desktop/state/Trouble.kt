package com.bradania.bench.desktop.state

/**
 * What stopped a library item from opening.
 */
sealed interface Trouble {
    /** The file can't be read. */
    data class Unreadable(val text: String?) : Trouble

    /** Written by a newer version than this one understands. */
    data class Newer(val text: String?) : Trouble

    /** The file is absent. */
    data object Gone : Trouble
}
