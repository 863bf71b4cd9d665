/*
 * Passes through the set of reader editions from f.readersHere().
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchFamilyFiles
import com.bradania.family.ReaderEdition

internal suspend fun readReaders(f: BenchFamilyFiles): Set<ReaderEdition> = f.readersHere()
