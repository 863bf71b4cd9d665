/*
 * Converts a record section's stored text to the editable reading and back. The record overloads
 * fetch the section text and hand it to the String overloads. shown hides marks and keeps only the
 * middle part of a split, found by Grounds or, for Result and Tried only, by Pictures. written
 * splices typed text into that same split and puts the hidden marks back. around returns the lines
 * the split keeps.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.records.RecordFile

/**
 * record の各項目の本文の読み書き。
 *
 * 画像を持つ項目（結果・試したこと）は末尾に画像の行群を持ち得るので、編集欄へは読み物だけ出し、
 * 保存ではその行群を書き戻す。
 */
object RecordText {

    /** 編集欄へ出す読み物 */
    fun shown(record: RecordFile, field: Field): String = when (field) {
        // title と due は本文ではなく record の値から来る
        Field.Title -> record.title ?: ""
        // The parsed due wins; a front "due" value counts only when it is a String, otherwise the
        // result is empty.
        Field.Due -> record.due?.toString() ?: (record.front["due"] as? String ?: "")
        else -> shown(rawText(record, field), field)
    }

    /** 編集欄の読み物を本文の書き込み形へ戻す。[added] は編集中に足した目印 */
    fun written(record: RecordFile, field: Field, typed: String, added: List<Marks.Mark> = emptyList()): String =
        written(rawText(record, field), field, typed, added)

    /** 読み物の前後に残す行（前, 後） */
    fun around(record: RecordFile, field: Field): Pair<String, String> =
        around(rawText(record, field), field)

    /** 本文末尾の grounds の行群。本文を持たない項目は空 */
    fun grounds(record: RecordFile, field: Field): List<Grounds.Block> {
        // Returning early here means rawText never reaches its !! for a field without a section.
        if (field.section == null) return emptyList()
        return Grounds.trailing(rawText(record, field), hasPictures(field))
    }

    /** 本文から末尾の grounds を抜いた読み物と、抜いた grounds */
    fun reading(section: String, field: Field): Pair<String, List<Grounds.Block>> {
        val lf = section.lf()
        // Whether pictures count changes which trailing blocks are treated as grounds.
        val ground = Grounds.trailing(lf, hasPictures(field))
        // 後ろから外して、前の block の位置をずらさない
        val clean = ground.reversed().fold(lf) { s, block -> Grounds.remove(s, block) }
        // The removed blocks are returned in their original order, next to the cleaned text.
        return clean to ground
    }

    fun withoutGrounds(text: String): String =
        Grounds.of(text).reversed().fold(text.lf()) { s, block -> Grounds.remove(s, block) }

    /** 生の本文を編集欄の読み物へ戻す（目印を隠し、画像の前後を外す） */
    fun shown(section: String, field: Field): String {
        val clean = Marks.hide(section.lf()).text
        // If no split is found, the whole mark-hidden text is shown.
        val split = split(clean, field)
        return split?.text ?: clean
    }

    /** 編集欄の読み物を本文の書き込み形へ戻す（外した前後を戻し、隠した目印と [added] を置き直す） */
    fun written(section: String, field: Field, typed: String, added: List<Marks.Mark> = emptyList()): String {
        val old = Marks.hide(section.lf())
        val new = typed.lf()
        // Without a split, the typed text replaces the whole section.
        val next = split(old.text, field)?.with(new) ?: new
        // Hidden marks are passed before [added].
        return Marks.restore(next, old.marks + added)
    }

    /** 読み物の前後に残す行（前, 後）。分けられなければ両方空 */
    fun around(section: String, field: Field): Pair<String, String> {
        // A failed split gives two empty strings, not the whole text.
        val split = split(Marks.hide(section.lf()).text, field) ?: return "" to ""
        return split.before.joinToString("\n") to split.after.joinToString("\n")
    }

    /** grounds で分け、だめなら画像を持つ項目だけ画像で分ける */
    private fun split(text: String, field: Field): Pictures.Split? =
        Grounds.split(text, hasPictures(field)) ?: if (hasPictures(field)) Pictures.split(text) else null

    /**
     * A missing section reads as empty text.
     */
    private fun rawText(record: RecordFile, field: Field): String =
        record.section(field.section!!)?.text ?: ""

    private fun hasPictures(field: Field): Boolean = field == Field.Result || field == Field.Tried

    /** 前後の空行を除いて同じ本文か */
    internal fun same(a: String, b: String): Boolean =
        trimBlank(a) == trimBlank(b)

    /** 前後の空行を落とす */
    private fun trimBlank(s: String): String =
        s.replace("\r\n", "\n").split("\n")
            .dropWhile { it.isBlank() }
            .dropLastWhile { it.isBlank() }
            .joinToString("\n")
}
