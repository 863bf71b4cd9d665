package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordException
import com.bradania.bench.records.RecordWriter
import com.bradania.bench.records.ResearchFolder

import java.io.IOException

/**
 * Removes a placement's grounds block from its record section. Returns false when the record, the section's text or
 * the block is missing, or when reading or writing the record fails.
 */
internal suspend fun ReaderShare.goneCheck(folder: ResearchFolder, placed: ReaderShare.Placed): Boolean {
    try {
        val file = folder.records().firstOrNull { it.id == placed.place.record.id } ?: return false
        val text = file.section(placed.target.key)?.text ?: return false
        // Only the first grounds block naming this passage is removed.
        val mark = Grounds.of(text).find { it.passageId == placed.passage } ?: return false
        // Only this one section is passed to the writer, with its text minus the block.
        RecordWriter(folder, device, now).setSections(file, mapOf(placed.target.key to Grounds.remove(text, mark)))
        return true
    } catch (failure: RecordException) {
        return false
    } catch (failure: IOException) {
        return false
    }
}
