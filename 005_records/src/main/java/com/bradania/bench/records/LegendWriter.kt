/*
 * Reads and rewrites the legend.md of one figure under the research folder's root. read yields a
 * LegendDocument whose bytes are null when the file is missing. setOwn takes that document, builds
 * new text and writes it, creating the file when nothing was read and otherwise replacing it
 * against the bytes read.
 */
package com.bradania.bench.records

import java.nio.file.Files
import java.nio.file.NoSuchFileException

class LegendWriter(private val folder: ResearchFolder) {

    fun read(figure: String): LegendDocument {
        val file = "figures/$figure/legend.md"
        val bytes = try {
            Files.readAllBytes(folder.root.resolve(file))
        } catch (e: NoSuchFileException) {
            null
        }
        return LegendDocument(file, bytes)
    }

    fun setOwn(read: LegendDocument, own: String, note: String?): LegendDocument {
        // Writing is refused as ReadOnly when the document has no text or the folder info reports
        // newer.
        val text = read.text ?: throw RecordException(RecordException.Reason.ReadOnly, read.file)
        if (folder.info.isNewer) throw RecordException(RecordException.Reason.ReadOnly, read.file)

        if (own == read.own) return read

        val region = read.region ?: if (text.isBlank() && note != null)
            LegendRegion.find(LegendRegion.create("", note))
        else null

        // A single CRLF anywhere in the old text makes every written line break CRLF.
        val ending = if ("\r\n" in text) "\r\n" else "\n"
        val body = normalizedText(own).trim('\n').replace("\n", ending)

        val next = if (region == null) {
            if (body.isEmpty()) "" else body + ending
        } else {
            region.withOutside(
                region.before,
                if (body.isEmpty()) "" else ending + body + ending,
            )
        }

        val target = folder.root.resolve(read.file)
        val previousBytes = read.bytes
        if (previousBytes == null) {
            FileWriting.createNew(target, next)
        } else {
            FileWriting.replace(target, previousBytes, next)
        }
        return LegendDocument(read.file, next.toByteArray())
    }
}
