/*
 * Decides what a legend file should hold after an update and returns that text with a state; a
 * null text means nothing is to be written, and update itself reads but never writes the file.
 */
package com.bradania.bench.figures

import com.bradania.bench.records.LegendRegion
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

/** The figure's legend file on disk: writes the legend region, leaving a hand-edited file alone unless evenIfEdited is set. */
object LegendFile {
    class Update(val state: LegendState, val text: String?)

    fun update(path: Path, text: String, note: String, evenIfEdited: Boolean): Update {
        if (!Files.exists(path)) return Update(LegendState.Written, LegendRegion.create(text, note))
        val bytes = Files.readAllBytes(path)
        val old = try {
            // A fresh decoder reports malformed bytes rather than replacing them, so a file that
            // is not valid UTF-8 ends as Unreadable and is left untouched.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            return Update(LegendState.Unreadable, null)
        }
        if (old.isBlank()) return Update(LegendState.Written, LegendRegion.create(text, note))
        val region = LegendRegion.find(old)
        val new = when {
            // With no region, a forced update puts a new region above the existing text instead of
            // discarding that text.
            region == null -> if (evenIfEdited) LegendRegion.create(text, note) + "\n" + old
                              else return Update(LegendState.NoRegion, null)
            region.isUntouched || evenIfEdited -> region.replace(text)
            else -> return Update(LegendState.EditedByHand, null)
        }
        return if (new == old) Update(LegendState.Unchanged, null)
               else Update(LegendState.Written, new)
    }
}
