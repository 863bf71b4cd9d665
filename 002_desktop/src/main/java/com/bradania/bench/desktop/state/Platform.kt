package com.bradania.bench.desktop.state

import java.nio.file.Path
import java.time.OffsetDateTime

/** What the state needs from the machine it runs on. */
interface Platform {
    /** The app's own folder. */
    val appFolder: Path

    /** Where new documents look first. */
    val usualPlace: Path

    /** The home folder. */
    val home: Path

    /** The iCloud Drive folder, or null on a machine without one. */
    val iCloudDrive: Path?

    /** A folder the user picks, starting at [from]; null where none is chosen. */
    suspend fun chooseFolder(title: String, from: Path?): Path?

    /** A file the user picks, starting at [from]; null where none is chosen. */
    suspend fun chooseFile(title: String, from: Path?): Path? = null

    /** The time of this moment. */
    fun now(): OffsetDateTime

    /** The HTML on the clipboard, or null where there is none. */
    fun clipboardHtml(): String? = null

    /** The clipboard's text, or null where it holds no text. */
    fun clipboardText(): String? = null

    /** The user's languages. */
    val languages: List<String>

    /** Puts [text] onto the clipboard, with [html] where given. */
    fun copy(text: String, html: String? = null) = Unit

    /** Shows [path] in a program of its own. */
    fun show(path: Path)
}
