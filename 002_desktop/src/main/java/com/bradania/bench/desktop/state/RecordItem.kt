package com.bradania.bench.desktop.state

import com.bradania.bench.records.Judgment
import com.bradania.bench.records.NextStep
import com.bradania.bench.records.RecordFile
import java.time.LocalDate
import java.time.OffsetDateTime

/**
 * 一件の record。ファイルの場所と、表示用フェーズ・期限・判定・next・検索用の本文などを
 * 元の [record] と一緒に持つ。
 */
data class RecordItem(
    val file: String,
    val id: String?,
    val title: String,
    val phase: Phase,
    val due: LocalDate?,
    val hasResult: Boolean,
    val judgment: Judgment?,
    val next: NextStep?,
    val created: OffsetDateTime?,
    val texts: List<SearchText>,
    val record: RecordFile,
)
