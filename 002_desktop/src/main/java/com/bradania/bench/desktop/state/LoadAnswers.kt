/*
 * Passes straight through to f.answers(), returning its answers map keyed by string.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchAnswerOf
import com.bradania.bench.desktop.services.BenchFamilyFiles

internal suspend fun loadAnswers(f: BenchFamilyFiles): Map<String, BenchAnswerOf> = f.answers()
