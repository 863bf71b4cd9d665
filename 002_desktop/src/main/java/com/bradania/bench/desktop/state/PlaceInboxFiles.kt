/*
 * Returns the inbox file list from f.inbox() unchanged.
 */
package com.bradania.bench.desktop.state

import com.bradania.bench.desktop.services.BenchFamilyFiles

internal suspend fun placeInboxFiles(f: BenchFamilyFiles): List<BenchFamilyFiles.InboxFile> = f.inbox()
