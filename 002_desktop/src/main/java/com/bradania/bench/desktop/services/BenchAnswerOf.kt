/*
 * Pairs a reader edition with a bench answer as one value.
 */
package com.bradania.bench.desktop.services

import com.bradania.family.BenchAnswer
import com.bradania.family.ReaderEdition

/**
 * Data class equality compares both edition and answer.
 */
data class BenchAnswerOf(val edition: ReaderEdition, val answer: BenchAnswer)
