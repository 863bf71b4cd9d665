package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordFile
import com.bradania.bench.records.ResearchFolder
import com.bradania.family.BenchIndex
import com.bradania.family.BenchSection
import com.bradania.family.FamilyParagraphLink

import java.io.IOException
import java.text.BreakIterator
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * The derived index — studies, records, and grounds (class comment in
 * [com.bradania.family.BenchIndex]) — one full walk over every attached folder.
 *
 * Records and passages are sorted, and so are the uses of every passage, so the same records give
 * the same listings.
 *
 * Only writable records that are not drafts are indexed; the first record seen under an id wins.
 */
object RecordIndex {

    /**
     * The index of the records read right now. The clock belongs to the caller: [at] is stamped,
     * cut to seconds, as the instant the index was generated.
     */
    fun of(folders: List<ResearchFolder>, at: Instant): BenchIndex {
        val studies = LinkedHashMap<String, BenchIndex.Study>()
        val records = LinkedHashMap<String, BenchIndex.Record>()
        val passages = LinkedHashMap<String, Pair<FamilyParagraphLink, MutableSet<BenchIndex.Use>>>()

        for (folder in folders) {
            val folderInfo = try {
                folder.info
            } catch (e: IOException) {
                continue
            }
            val folderId = folderInfo.id ?: continue
            // When two folders share an id, the first folder's title and records win, and the
            // later folder is skipped whole.
            if (folderId in studies) continue
            studies[folderId] = BenchIndex.Study(
                id = folderId,
                title = folderInfo.title?.takeIf { it.isNotBlank() }
                    ?: folder.root.fileName?.toString().orEmpty(),
            )
            // If the records can't be read, the study stays listed with no records.
            val recordFiles = try {
                folder.records()
            } catch (e: IOException) {
                continue
            }
            for (file in recordFiles) {
                val id = file.id ?: continue
                // Records without an updated or created stamp are skipped.
                val updated = (file.updated ?: file.created)?.toInstant()
                    ?.truncatedTo(ChronoUnit.SECONDS) ?: continue
                if (!file.isWritable || file.isDraft || id in records) continue
                records[id] = BenchIndex.Record(
                    id = id,
                    study = folderId,
                    title = cut(FolderReader.titleOf(file)),
                    question = text(file, Field.Question),
                    prediction = text(file, Field.Prediction),
                    lockedAt = file.predictionLocked?.toInstant()?.truncatedTo(ChronoUnit.SECONDS),
                    judgment = file.judgment?.id?.uppercase()?.let
                        { BenchIndex.Record.Judgment.valueOf(it) },
                    judgmentText = text(file, Field.Judgment),
                    next = file.next?.id?.uppercase()?.let
                        { BenchIndex.Record.Next.valueOf(it) },
                    nextText = text(file, Field.Next),
                    updated = updated,
                )
                for (section in file.sections) {
                    val slot = section.key?.name?.uppercase() ?: continue
                    // Section key names must match a BenchSection constant once uppercased, or
                    // valueOf throws and no index is built.
                    val benchSection = BenchSection.valueOf(slot)
                    for (block in Grounds.of(section.text)) {
                        // Blocks whose link names no document are not indexed.
                        if (block.link.doc.isEmpty()) continue
                        // The first link seen for a passage id is kept; later blocks only add
                        // uses.
                        passages.getOrPut(block.passageId) { block.link to mutableSetOf() }
                            .second += BenchIndex.Use(id, benchSection)
                    }
                }
            }
        }

        // Studies keep folder order; records, passages and each passage's uses are sorted.
        return BenchIndex(
            writtenAt = at.truncatedTo(ChronoUnit.SECONDS),
            studies = studies.values.toList(),
            records = records.values.sortedBy { it.id },
            passages = passages.entries.sortedBy { it.key }.map { (_, pair) ->
                BenchIndex.Passage.of(
                    pair.first,
                    pair.second.sortedWith(compareBy({ it.record }, { it.section.ordinal })),
                )
            },
        )
    }

    /**
     * The shown text of [field] without addresses and picture lines, blank lines trimmed at both
     * ends, cut; null when nothing is left.
     */
    internal fun text(record: RecordFile, field: Field): String? {
        val shown = Grounds.withoutAddresses(RecordText.shown(record, field))
        val kept = shown.split("\n")
            .filterNot { Pictures.isPicture(it) }
            .dropWhile(String::isBlank).dropLastWhile(String::isBlank)
        val text = kept.joinToString("\n")
        return if (text.isBlank()) null else cut(text)
    }

    /** @return [most] code points at the latest, cut at a word boundary. */
    internal fun cut(text: String, most: Int = 400): String {
        // Text within the limit comes back unchanged, with no ellipsis.
        if (text.codePointCount(0, text.length) <= most) return text
        // The kept prefix holds most - 1 code points, so with the ellipsis the result is at most
        // [most]; for most = 400 a 500-code-point text keeps 399 plus "…". This index always
        // starts a code point, so a surrogate pair is never split.
        val end = text.offsetByCodePoints(0, most - 1)
        // Cut at the last word boundary past the halfway point, else hard at the limit.
        val words = BreakIterator.getWordInstance(Locale.ROOT).apply { setText(text) }
        // preceding(end + 1) gives the last word boundary at or before end. It is compared to end
        // / 2 in chars, not code points.
        val boundary = words.preceding(end + 1)
        return text.substring(0, if (boundary > end / 2) boundary else end).trimEnd() + "…"
    }

}
